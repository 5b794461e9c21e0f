// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.Locale;

public enum Statistic implements Keyed {
    DEATHS, PLAYER_KILLS, MOB_KILLS, JUMP, LEAVE_GAME, PLAY_ONE_MINUTE, TOTAL_WORLD_TIME, TIME_SINCE_DEATH, TIME_SINCE_REST,
    SNEAK_TIME, WALK_ONE_CM, SPRINT_ONE_CM, CROUCH_ONE_CM, SWIM_ONE_CM, FLY_ONE_CM, FALL_ONE_CM, CLIMB_ONE_CM,
    WALK_ON_WATER_ONE_CM, WALK_UNDER_WATER_ONE_CM, BOAT_ONE_CM, HORSE_ONE_CM, MINECART_ONE_CM, AVIATE_ONE_CM,
    DAMAGE_DEALT, DAMAGE_TAKEN, DAMAGE_BLOCKED_BY_SHIELD, FISH_CAUGHT, ANIMALS_BRED, TALKED_TO_VILLAGER, TRADED_WITH_VILLAGER,
    SLEEP_IN_BED, RAID_WIN, RAID_TRIGGER, ENCHANT_ITEM, BELL_RING, TARGET_HIT, CAKE_SLICES_EATEN, ITEM_ENCHANTED,
    INTERACT_WITH_CRAFTING_TABLE, INTERACT_WITH_FURNACE, BREWINGSTAND_INTERACTION, OPEN_CHEST, OPEN_BARREL, OPEN_ENDERCHEST,
    MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM), CRAFT_ITEM(Type.ITEM), PICKUP(Type.ITEM), DROP(Type.ITEM),
    KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY);

    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }

    private final Type type;

    Statistic() { this(Type.UNTYPED); }
    Statistic(Type type) { this.type = type; }

    public Type getType() { return type; }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
