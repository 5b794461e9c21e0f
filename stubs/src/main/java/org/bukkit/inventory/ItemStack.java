// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: its type, amount, enchantments and a meta of its own (null while it has none). */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type);
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        this.meta = stack.meta == null ? null : stack.meta.clone();
        this.enchantments = new LinkedHashMap<>(stack.enchantments);
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = Objects.requireNonNull(type); }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta, fresh from the server's item factory when the stack has none; null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        Server server = Bukkit.getServer();
        return server == null || type.isAir() ? null : server.getItemFactory().getItemMeta(type);
    }

    /** Keeps a copy of the meta; a meta equal to the type's fresh one is kept as none. */
    public boolean setItemMeta(ItemMeta meta) {
        if (meta == null) {
            this.meta = null;
            return true;
        }
        Server server = Bukkit.getServer();
        ItemMeta fresh = server == null ? null : server.getItemFactory().getItemMeta(type);
        this.meta = meta.equals(fresh) ? null : meta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() { return Collections.unmodifiableMap(enchantments); }
    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    public void addUnsafeEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }
    public int removeEnchantment(Enchantment enchantment) {
        Integer level = enchantments.remove(enchantment);
        return level == null ? 0 : level;
    }

    /** Paper's data components: the custom name is the meta's display name; the rest are not kept. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        if (type.key().equals("minecraft:custom_name") && meta != null && meta.hasDisplayName())
            return (T) Component.text(meta.getDisplayName());
        return null;
    }

    /** Same type, enchantments and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && enchantments.equals(other.enchantments) && Objects.equals(meta, other.meta);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, enchantments, meta); }

    @Override public ItemStack clone() { return new ItemStack(this); }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (enchantments.isEmpty() ? "" : ", " + enchantments) + (meta == null ? "" : ", " + meta) + "}";
    }
}
