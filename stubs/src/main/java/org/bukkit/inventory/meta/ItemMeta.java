// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.List;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.meta.components.FoodComponent;

/**
 * Unlike Bukkit's ItemMeta, this does not extend PersistentDataHolder or
 * ConfigurationSerializable, and it has no enchantment methods.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasItemName();
    String getItemName();
    void setItemName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    boolean isHideTooltip();
    void setHideTooltip(boolean hide);
    boolean hasEnchantmentGlintOverride();
    Boolean getEnchantmentGlintOverride();
    void setEnchantmentGlintOverride(Boolean glint);
    boolean hasItemModel();
    NamespacedKey getItemModel();
    void setItemModel(NamespacedKey model);
    boolean hasFood();
    FoodComponent getFood();
    void setFood(FoodComponent food);
    boolean hasAttributeModifiers();
    Multimap<Attribute, AttributeModifier> getAttributeModifiers();
    ItemMeta clone();
}
