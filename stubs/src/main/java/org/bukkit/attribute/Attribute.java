// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * An enum here; current Bukkit declares Attribute as a registry-backed interface.
 */
public enum Attribute implements Keyed {
    MAX_HEALTH, ARMOR, ARMOR_TOUGHNESS, ATTACK_DAMAGE, ATTACK_SPEED, ATTACK_KNOCKBACK, KNOCKBACK_RESISTANCE, MOVEMENT_SPEED,
    LUCK, BLOCK_BREAK_SPEED, BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE, MINING_EFFICIENCY, GRAVITY, SCALE, STEP_HEIGHT,
    SAFE_FALL_DISTANCE, JUMP_STRENGTH, OXYGEN_BONUS, SUBMERGED_MINING_SPEED, SNEAKING_SPEED, WATER_MOVEMENT_EFFICIENCY;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
