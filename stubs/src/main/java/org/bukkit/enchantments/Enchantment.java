// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.enchantments;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/** Enchantments with their highest level, the items they go on, and the group they exclude others of. */
public enum Enchantment implements Keyed {
    /**
     * An enum here, so values(), ordinal() and switch work on it; Bukkit's Enchantment is an
     * abstract class whose constants come from the server's registry.
     */
    PROTECTION(4, "armor", "protection"), FIRE_PROTECTION(4, "armor", "protection"), BLAST_PROTECTION(4, "armor", "protection"),
    PROJECTILE_PROTECTION(4, "armor", "protection"), FEATHER_FALLING(4, "feet", null), RESPIRATION(3, "head", null),
    AQUA_AFFINITY(1, "head", null), THORNS(3, "armor", null), DEPTH_STRIDER(3, "feet", "strider"), FROST_WALKER(2, "feet", "strider"),
    SOUL_SPEED(3, "feet", null), SWIFT_SNEAK(3, "legs", null), BINDING_CURSE(1, "wearable", null),
    SHARPNESS(5, "sharp", "damage"), SMITE(5, "sharp", "damage"), BANE_OF_ARTHROPODS(5, "sharp", "damage"),
    KNOCKBACK(2, "sword", null), FIRE_ASPECT(2, "sword", null), LOOTING(3, "sword", null), SWEEPING_EDGE(3, "sword", null),
    EFFICIENCY(5, "mining", null), SILK_TOUCH(1, "digger", "drops"), FORTUNE(3, "digger", "drops"),
    POWER(5, "bow", null), PUNCH(2, "bow", null), FLAME(1, "bow", null), INFINITY(1, "bow", "infinity"),
    LUCK_OF_THE_SEA(3, "fishing", null), LURE(3, "fishing", null),
    LOYALTY(3, "trident", "riptide"), IMPALING(5, "trident", null), RIPTIDE(3, "trident", "riptide"), CHANNELING(1, "trident", "riptide"),
    MULTISHOT(1, "crossbow", "pierce"), PIERCING(4, "crossbow", "pierce"), QUICK_CHARGE(3, "crossbow", null),
    DENSITY(5, "mace", "damage"), BREACH(4, "mace", "damage"), WIND_BURST(3, "mace", null),
    UNBREAKING(3, "durable", null), MENDING(1, "durable", "infinity"), VANISHING_CURSE(1, "vanishable", null);

    private final int maxLevel;
    private final String target;
    private final String group;

    Enchantment(int maxLevel, String target, String group) { this.maxLevel = maxLevel; this.target = target; this.group = group; }

    public int getMaxLevel() { return maxLevel; }

    /** Riptide excludes loyalty and channelling, which go together. */
    public boolean conflictsWith(Enchantment other) {
        if (other == this) return true;
        if (group == null || !group.equals(other.group)) return false;
        if (group.equals("riptide")) return this == RIPTIDE || other == RIPTIDE;
        return true;
    }

    /**
     * Judges by the material name's suffix; Bukkit asks the server which items each enchantment
     * supports, so answers can differ for items these suffixes miss.
     */
    public boolean canEnchantItem(ItemStack item) {
        Material type = item.getType();
        if (type == Material.BOOK || type == Material.ENCHANTED_BOOK) return true;
        String n = type.name();
        boolean armor = n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS");
        boolean sword = n.endsWith("_SWORD");
        boolean digger = n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_AXE") || n.endsWith("_HOE");
        return switch (target) {
            case "armor" -> armor;
            case "feet" -> n.endsWith("_BOOTS");
            case "legs" -> n.endsWith("_LEGGINGS");
            case "head" -> n.endsWith("_HELMET");
            case "wearable" -> armor || type == Material.ELYTRA || n.endsWith("_HEAD") || type == Material.CARVED_PUMPKIN;
            case "sharp" -> sword || n.endsWith("_AXE") || (this != SHARPNESS && type == Material.MACE);
            case "sword" -> sword || (this == FIRE_ASPECT && type == Material.MACE);
            case "mining" -> digger || type == Material.SHEARS;
            case "digger" -> digger;
            case "bow" -> type == Material.BOW;
            case "fishing" -> type == Material.FISHING_ROD;
            case "trident" -> type == Material.TRIDENT;
            case "crossbow" -> type == Material.CROSSBOW;
            case "mace" -> type == Material.MACE;
            case "durable" -> type.getMaxDurability() > 0;
            case "vanishable" -> type.getMaxDurability() > 0 || type == Material.COMPASS || n.endsWith("_HEAD") || type == Material.CARVED_PUMPKIN;
            default -> false;
        };
    }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
