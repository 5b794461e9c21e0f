// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Bukkit's MerchantRecipe also holds villager experience, a price multiplier, demand and a special
 * price, while this stub keeps only uses and maxUses.
 */
public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses, maxUses;

    public MerchantRecipe(ItemStack result, int uses, int maxUses) { this.result = result.clone(); this.uses = uses; this.maxUses = maxUses; }
    public MerchantRecipe(ItemStack result, int maxUses) { this(result, 0, maxUses); }

    public void addIngredient(ItemStack item) {
        if (ingredients.size() == 2) throw new IllegalArgumentException("a trade takes at most 2 ingredients");
        ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : ingredients) copy.add(s.clone());
        return copy;
    }

    public int getUses() { return uses; }
    public void setUses(int uses) { this.uses = uses; }
    public int getMaxUses() { return maxUses; }
    public void setMaxUses(int maxUses) { this.maxUses = maxUses; }
    @Override public ItemStack getResult() { return result.clone(); }
}
