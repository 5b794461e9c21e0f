// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A brewing stand's recipe: the bottle input and the ingredient give the result. */
public class BrewingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input, ingredient;

    public BrewingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, RecipeChoice ingredient) {
        this.key = key; this.result = result.clone(); this.input = input; this.ingredient = ingredient;
    }

    public RecipeChoice getInput() { return input.clone(); }
    public RecipeChoice getIngredient() { return ingredient.clone(); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
