// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

import java.util.Locale;

/**
 * Name lookup ignores case as in Bukkit, but a null name throws NullPointerException here, and the
 * stub cannot test which EquipmentSlot a group covers.
 */
public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand");
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand");
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand");
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet");
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs");
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest");
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head");
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor");
    public static final EquipmentSlotGroup BODY = new EquipmentSlotGroup("body");

    private final String key;

    private EquipmentSlotGroup(String key) { this.key = key; }

    public static EquipmentSlotGroup getByName(String name) {
        for (EquipmentSlotGroup g : new EquipmentSlotGroup[] {ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY})
            if (g.key.equals(name.toLowerCase(Locale.ROOT))) return g;
        return null;
    }

    @Override public String toString() { return key; }
}
