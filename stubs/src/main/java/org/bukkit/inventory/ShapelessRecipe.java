// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    public ShapelessRecipe addIngredient(Material ingredient) { return addIngredient(new RecipeChoice.MaterialChoice(ingredient)); }

    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        if (ingredients.size() == 9) throw new IllegalArgumentException("a shapeless recipe takes at most 9 ingredients");
        ingredients.add(ingredient);
        return this;
    }

    /**
     * The list is new but its choices are shared, whereas Bukkit returns a clone of each choice.
     */
    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
