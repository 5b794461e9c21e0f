// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();
    List<ItemStack> getItems();
    void setItems(List<ItemStack> items);
    void addItem(ItemStack item);
}
