// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Unlike Paper's, this stub keeps no flag for copying the base item's data components into the
 * result.
 */
public class SmithingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice base, addition;

    public SmithingRecipe(NamespacedKey key, ItemStack result, RecipeChoice base, RecipeChoice addition) {
        this.key = key; this.result = result.clone(); this.base = base; this.addition = addition;
    }

    public RecipeChoice getBase() { return base == null ? null : base.clone(); }
    public RecipeChoice getAddition() { return addition == null ? null : addition.clone(); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
