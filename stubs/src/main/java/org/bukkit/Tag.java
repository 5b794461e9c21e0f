// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.LinkedHashSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> SHULKER_BOXES = of("shulker_boxes", m -> m.name().endsWith("SHULKER_BOX"));
    Tag<Material> COPPER_CHESTS = of("copper_chests", m -> m.name().endsWith("COPPER_CHEST"));
    Tag<Material> STANDING_SIGNS = of("standing_signs", m -> m.name().endsWith("_SIGN") && !m.name().endsWith("_WALL_SIGN") && !m.name().endsWith("HANGING_SIGN"));
    Tag<Material> WALL_SIGNS = of("wall_signs", m -> m.name().endsWith("_WALL_SIGN"));
    Tag<Material> CEILING_HANGING_SIGNS = of("ceiling_hanging_signs", m -> m.name().endsWith("_HANGING_SIGN") && !m.name().endsWith("_WALL_HANGING_SIGN"));
    Tag<Material> WALL_HANGING_SIGNS = of("wall_hanging_signs", m -> m.name().endsWith("_WALL_HANGING_SIGN"));
    Tag<Material> LOGS = of("logs", m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD") || m.name().endsWith("_STEM") || m.name().endsWith("_HYPHAE"));
    Tag<Material> PLANKS = of("planks", m -> m.name().endsWith("_PLANKS"));
    Tag<Material> WOOL = of("wool", m -> m.name().endsWith("_WOOL"));
    Tag<Material> LEAVES = of("leaves", m -> m.name().endsWith("_LEAVES"));

    boolean isTagged(T item);

    Set<T> getValues();

    /**
     * Membership comes from Material name suffixes, fixed at class load, and not from the server's
     * loaded tag data as in Bukkit.
     */
    private static Tag<Material> of(String key, java.util.function.Predicate<Material> test) {
        NamespacedKey name = NamespacedKey.minecraft(key);
        Set<Material> values = new LinkedHashSet<>();
        for (Material m : Material.values()) if (test.test(m)) values.add(m);
        return new Tag<>() {
            @Override public boolean isTagged(Material item) { return values.contains(item); }
            @Override public Set<Material> getValues() { return Set.copyOf(values); }
            @Override public NamespacedKey getKey() { return name; }
            @Override public String toString() { return "Tag[" + name + "]"; }
        };
    }
}
