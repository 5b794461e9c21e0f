// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameRule<T> implements Keyed {
    private static final List<GameRule<?>> ALL = new ArrayList<>();

    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keep_inventory");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = bool("do_daylight_cycle");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = bool("do_weather_cycle");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = bool("do_mob_spawning");
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing");
    public static final GameRule<Boolean> DO_FIRE_TICK = bool("do_fire_tick");
    public static final GameRule<Boolean> DO_INSOMNIA = bool("do_insomnia");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = bool("do_immediate_respawn");
    public static final GameRule<Boolean> NATURAL_REGENERATION = bool("natural_regeneration");
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = bool("show_death_messages");
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = bool("announce_advancements");
    public static final GameRule<Boolean> DO_MOB_LOOT = bool("do_mob_loot");
    public static final GameRule<Boolean> DO_TILE_DROPS = bool("do_tile_drops");
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fall_damage");
    public static final GameRule<Boolean> FIRE_DAMAGE = bool("fire_damage");
    public static final GameRule<Boolean> DROWNING_DAMAGE = bool("drowning_damage");
    public static final GameRule<Boolean> PVP = bool("pvp");
    public static final GameRule<Integer> RANDOM_TICK_SPEED = number("random_tick_speed");
    public static final GameRule<Integer> SPAWN_RADIUS = number("spawn_radius");
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = number("players_sleeping_percentage");

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) { this.name = name; this.type = type; ALL.add(this); }

    private static GameRule<Boolean> bool(String name) { return new GameRule<>(name, Boolean.class); }
    private static GameRule<Integer> number(String name) { return new GameRule<>(name, Integer.class); }

    /**
     * values, getByName and Registry.GAME_RULE know only the twenty rules declared here, while
     * Bukkit covers every vanilla rule.
     */
    public static GameRule<?>[] values() { return ALL.toArray(new GameRule<?>[0]); }
    public static GameRule<?> getByName(String name) {
        for (GameRule<?> rule : ALL) if (rule.name.equals(name)) return rule;
        return null;
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }

    /** The registry key: the name, which is in snake case as keys are, e.g. minecraft:keep_inventory. */
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }
    @Override public String toString() { return name; }
}
