// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
