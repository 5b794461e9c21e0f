// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * This stub is an enum, whereas Bukkit's PotionEffectType is an abstract class whose instances
 * come from the server's registry.
 */
public enum PotionEffectType implements Keyed {
    SPEED, SLOWNESS, HASTE, MINING_FATIGUE, STRENGTH, INSTANT_HEALTH(true), INSTANT_DAMAGE(true), JUMP_BOOST, NAUSEA,
    REGENERATION, RESISTANCE, FIRE_RESISTANCE, WATER_BREATHING, INVISIBILITY, BLINDNESS, NIGHT_VISION, HUNGER, WEAKNESS,
    POISON, WITHER, HEALTH_BOOST, ABSORPTION, SATURATION(true), GLOWING, LEVITATION, LUCK, UNLUCK, SLOW_FALLING,
    CONDUIT_POWER, DOLPHINS_GRACE, BAD_OMEN, HERO_OF_THE_VILLAGE, DARKNESS, TRIAL_OMEN, RAID_OMEN, WIND_CHARGED, WEAVING,
    OOZING, INFESTED;

    private final boolean instant;

    PotionEffectType() { this(false); }
    PotionEffectType(boolean instant) { this.instant = instant; }

    public boolean isInstant() { return instant; }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
