// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Unlike Bukkit's, this stub has no setters, so input, experience and cooking time stay fixed
 * after construction, and it keeps no group or category.
 */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = key; this.result = result.clone(); this.input = input; this.experience = experience; this.cookingTime = cookingTime;
    }

    public RecipeChoice getInputChoice() { return input.clone(); }
    public ItemStack getInput() { return input.getItemStack(); }
    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
