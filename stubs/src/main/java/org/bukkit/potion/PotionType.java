// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.potion;

import static org.bukkit.potion.PotionEffectType.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum PotionType implements Keyed {
    WATER, MUNDANE, THICK, AWKWARD,
    NIGHT_VISION(PotionEffectType.NIGHT_VISION, 3600, 0), LONG_NIGHT_VISION(PotionEffectType.NIGHT_VISION, 9600, 0),
    INVISIBILITY(PotionEffectType.INVISIBILITY, 3600, 0), LONG_INVISIBILITY(PotionEffectType.INVISIBILITY, 9600, 0),
    LEAPING(JUMP_BOOST, 3600, 0), LONG_LEAPING(JUMP_BOOST, 9600, 0), STRONG_LEAPING(JUMP_BOOST, 1800, 1),
    FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE, 3600, 0), LONG_FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE, 9600, 0),
    SWIFTNESS(SPEED, 3600, 0), LONG_SWIFTNESS(SPEED, 9600, 0), STRONG_SWIFTNESS(SPEED, 1800, 1),
    SLOWNESS(PotionEffectType.SLOWNESS, 1800, 0), LONG_SLOWNESS(PotionEffectType.SLOWNESS, 4800, 0), STRONG_SLOWNESS(PotionEffectType.SLOWNESS, 400, 3),
    WATER_BREATHING(PotionEffectType.WATER_BREATHING, 3600, 0), LONG_WATER_BREATHING(PotionEffectType.WATER_BREATHING, 9600, 0),
    HEALING(INSTANT_HEALTH, 1, 0), STRONG_HEALING(INSTANT_HEALTH, 1, 1),
    HARMING(INSTANT_DAMAGE, 1, 0), STRONG_HARMING(INSTANT_DAMAGE, 1, 1),
    POISON(PotionEffectType.POISON, 900, 0), LONG_POISON(PotionEffectType.POISON, 1800, 0), STRONG_POISON(PotionEffectType.POISON, 432, 1),
    REGENERATION(PotionEffectType.REGENERATION, 900, 0), LONG_REGENERATION(PotionEffectType.REGENERATION, 1800, 0), STRONG_REGENERATION(PotionEffectType.REGENERATION, 450, 1),
    STRENGTH(PotionEffectType.STRENGTH, 3600, 0), LONG_STRENGTH(PotionEffectType.STRENGTH, 9600, 0), STRONG_STRENGTH(PotionEffectType.STRENGTH, 1800, 1),
    WEAKNESS(PotionEffectType.WEAKNESS, 1800, 0), LONG_WEAKNESS(PotionEffectType.WEAKNESS, 4800, 0),
    LUCK(PotionEffectType.LUCK, 6000, 0),
    TURTLE_MASTER(PotionEffectType.SLOWNESS, 400, 3, RESISTANCE, 400, 2), LONG_TURTLE_MASTER(PotionEffectType.SLOWNESS, 800, 3, RESISTANCE, 800, 2),
    STRONG_TURTLE_MASTER(PotionEffectType.SLOWNESS, 400, 5, RESISTANCE, 400, 3),
    SLOW_FALLING(PotionEffectType.SLOW_FALLING, 1800, 0), LONG_SLOW_FALLING(PotionEffectType.SLOW_FALLING, 4800, 0),
    WIND_CHARGED(PotionEffectType.WIND_CHARGED, 3600, 0), WEAVING(PotionEffectType.WEAVING, 3600, 0),
    OOZING(PotionEffectType.OOZING, 3600, 0), INFESTED(PotionEffectType.INFESTED, 3600, 0);

    /**
     * Each potion's effects come from the fixed table above rather than from the server, as in
     * Bukkit. The table holds triples of type, duration in ticks and amplifier, so
     * STRONG_TURTLE_MASTER gives slowness 400/5 and resistance 400/3.
     */
    private final Object[] effects;

    PotionType(Object... effects) { this.effects = effects; }

    /**
     * Every call builds a new list from the fixed table. WATER, MUNDANE, THICK and AWKWARD have no
     * triples, so they give an empty list.
     */
    public List<PotionEffect> getPotionEffects() {
        List<PotionEffect> list = new ArrayList<>();
        for (int i = 0; i < effects.length; i += 3)
            list.add(new PotionEffect((PotionEffectType) effects[i], (Integer) effects[i + 1], (Integer) effects[i + 2]));
        return list;
    }

    public boolean isInstant() { return effects.length > 0 && ((PotionEffectType) effects[0]).isInstant(); }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
