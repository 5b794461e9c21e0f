// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration, amplifier;

    /**
     * Unlike Bukkit, which rejects a null type with an IllegalArgumentException, this stub accepts
     * it, and it keeps no ambient, particle or icon flags.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type; this.duration = duration; this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }

    @Override public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier;
    }
    @Override public int hashCode() { return Objects.hash(type, duration, amplifier); }
    @Override public String toString() { return type.getKey().getKey() + (amplifier > 0 ? " " + (amplifier + 1) : "") + " for " + duration + "t"; }
}
