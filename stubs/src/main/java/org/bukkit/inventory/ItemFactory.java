// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material type);
    Color getDefaultLeatherColor();
}
