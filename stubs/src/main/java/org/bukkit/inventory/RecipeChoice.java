// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.Tag;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    ItemStack getItemStack();
    RecipeChoice clone();
    @Override boolean test(ItemStack item);

    /** Any of the materials. */
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(Material... choices) { this(Arrays.asList(choices)); }
        public MaterialChoice(Tag<Material> tag) { this(new ArrayList<>(tag.getValues())); }
        public MaterialChoice(List<Material> choices) {
            // Bukkit's MaterialChoice also rejects null and air materials, while this stub checks
            // only that the list is not empty.
            if (choices.isEmpty()) throw new IllegalArgumentException("a choice needs a material");
            this.choices = new ArrayList<>(choices);
        }

        public List<Material> getChoices() { return List.copyOf(choices); }
        @Override public ItemStack getItemStack() { return new ItemStack(choices.get(0)); }
        @Override public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
        @Override public MaterialChoice clone() { return new MaterialChoice(choices); }
        @Override public boolean equals(Object o) { return o instanceof MaterialChoice c && c.choices.equals(choices); }
        @Override public int hashCode() { return choices.hashCode(); }
        @Override public String toString() { return "MaterialChoice" + choices; }
    }

    /** Any of the exact stacks, compared without their amounts. */
    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) { this(Arrays.asList(choices)); }
        public ExactChoice(List<ItemStack> choices) {
            // Bukkit's ExactChoice also rejects null and air stacks, while here only an empty list
            // throws and a null stack fails on its clone.
            if (choices.isEmpty()) throw new IllegalArgumentException("a choice needs a stack");
            this.choices = new ArrayList<>();
            for (ItemStack s : choices) this.choices.add(s.clone());
        }

        public List<ItemStack> getChoices() { return List.copyOf(choices); }
        @Override public ItemStack getItemStack() { return choices.get(0).clone(); }
        @Override public boolean test(ItemStack item) {
            for (ItemStack s : choices) if (s.isSimilar(item)) return true;
            return false;
        }
        @Override public ExactChoice clone() { return new ExactChoice(choices); }
        @Override public boolean equals(Object o) { return o instanceof ExactChoice c && c.choices.equals(choices); }
        @Override public int hashCode() { return Objects.hash(choices); }
        @Override public String toString() { return "ExactChoice" + choices; }
    }
}
