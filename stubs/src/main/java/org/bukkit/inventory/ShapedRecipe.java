// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    /** Up to three rows of up to three characters; a space is an empty slot. */
    public ShapedRecipe shape(String... shape) {
        // Bukkit also requires every row to hold 1 to 3 characters and all rows to be the same
        // length, while this stub checks only the row count.
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("a shape has 1 to 3 rows");
        rows = shape.clone();
        Map<Character, RecipeChoice> kept = new HashMap<>(ingredients);
        ingredients.clear();
        for (String row : rows) for (char c : row.toCharArray()) if (c != ' ') ingredients.put(c, kept.get(c));
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) { return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient)); }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("the shape has no '" + key + "'");
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() { return rows.clone(); }
    public Map<Character, RecipeChoice> getChoiceMap() { return new LinkedHashMap<>(ingredients); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
