// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import org.bukkit.block.BrewingStand;

public interface BrewerInventory extends Inventory {
    ItemStack getIngredient();
    void setIngredient(ItemStack ingredient);
    ItemStack getFuel();
    void setFuel(ItemStack fuel);
    @Override BrewingStand getHolder();
}
