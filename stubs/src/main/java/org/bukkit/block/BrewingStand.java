// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block;

import org.bukkit.inventory.BrewerInventory;

public interface BrewingStand extends Container {
    @Override BrewerInventory getInventory();
    int getBrewingTime();
    void setBrewingTime(int ticks);
    int getFuelLevel();
    void setFuelLevel(int level);
}
