// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE }
