// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameRule<T> implements Keyed {
    private static final List<GameRule<?>> ALL = new ArrayList<>();

    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keepInventory");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = bool("doDaylightCycle");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = bool("doWeatherCycle");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = bool("doMobSpawning");
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mobGriefing");
    public static final GameRule<Boolean> DO_FIRE_TICK = bool("doFireTick");
    public static final GameRule<Boolean> DO_INSOMNIA = bool("doInsomnia");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = bool("doImmediateRespawn");
    public static final GameRule<Boolean> NATURAL_REGENERATION = bool("naturalRegeneration");
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = bool("showDeathMessages");
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = bool("announceAdvancements");
    public static final GameRule<Boolean> DO_MOB_LOOT = bool("doMobLoot");
    public static final GameRule<Boolean> DO_TILE_DROPS = bool("doTileDrops");
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fallDamage");
    public static final GameRule<Boolean> FIRE_DAMAGE = bool("fireDamage");
    public static final GameRule<Boolean> DROWNING_DAMAGE = bool("drowningDamage");
    public static final GameRule<Boolean> PVP = bool("pvp");
    public static final GameRule<Integer> RANDOM_TICK_SPEED = number("randomTickSpeed");
    public static final GameRule<Integer> SPAWN_RADIUS = number("spawnRadius");
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = number("playersSleepingPercentage");

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) { this.name = name; this.type = type; ALL.add(this); }

    private static GameRule<Boolean> bool(String name) { return new GameRule<>(name, Boolean.class); }
    private static GameRule<Integer> number(String name) { return new GameRule<>(name, Integer.class); }

    public static GameRule<?>[] values() { return ALL.toArray(new GameRule<?>[0]); }
    public static GameRule<?> getByName(String name) {
        for (GameRule<?> rule : ALL) if (rule.name.equals(name)) return rule;
        return null;
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }

    /** The registry key: the name in snake case, e.g. minecraft:keep_inventory. */
    @Override public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name.replaceAll("([A-Z])", "_$1").toLowerCase(java.util.Locale.ROOT));
    }
    @Override public String toString() { return name; }
}
