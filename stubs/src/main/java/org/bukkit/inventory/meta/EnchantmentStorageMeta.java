// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean hasStoredEnchants();
    Map<Enchantment, Integer> getStoredEnchants();
    int getStoredEnchantLevel(Enchantment enchantment);
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
