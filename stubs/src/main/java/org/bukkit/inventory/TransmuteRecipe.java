// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** Turns the input into the result's type, keeping its components, with the material added. */
public class TransmuteRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final Material result;
    private final RecipeChoice input, material;

    public TransmuteRecipe(NamespacedKey key, Material result, RecipeChoice input, RecipeChoice material) {
        this.key = key; this.result = result; this.input = input; this.material = material;
    }

    public RecipeChoice getInput() { return input.clone(); }
    public RecipeChoice getMaterial() { return material.clone(); }
    @Override public ItemStack getResult() { return new ItemStack(result); }
    @Override public NamespacedKey getKey() { return key; }
}
