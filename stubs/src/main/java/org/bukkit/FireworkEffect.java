// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final boolean flicker, trail;
    private final List<Color> colors, fadeColors;
    private final Type type;

    private FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker; this.trail = trail; this.colors = List.copyOf(colors); this.fadeColors = List.copyOf(fadeColors); this.type = type;
    }

    public static Builder builder() { return new Builder(); }

    public boolean hasFlicker() { return flicker; }
    public boolean hasTrail() { return trail; }
    public List<Color> getColors() { return colors; }
    public List<Color> getFadeColors() { return fadeColors; }
    public Type getType() { return type; }

    @Override public boolean equals(Object o) {
        return o instanceof FireworkEffect e && e.flicker == flicker && e.trail == trail && e.type == type && e.colors.equals(colors) && e.fadeColors.equals(fadeColors);
    }
    @Override public int hashCode() { return Objects.hash(flicker, trail, colors, fadeColors, type); }
    @Override public String toString() { return "FireworkEffect[" + type + ", colors=" + colors + ", fade=" + fadeColors + ", trail=" + trail + ", flicker=" + flicker + "]"; }

    public static final class Builder {
        private boolean flicker, trail;
        private final List<Color> colors = new ArrayList<>(), fade = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {}

        /**
         * A null type throws NullPointerException here, where Bukkit's builder throws
         * IllegalArgumentException; the same holds for null colors below.
         */
        public Builder with(Type type) { this.type = Objects.requireNonNull(type); return this; }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }
        public Builder withColor(Color color) { colors.add(Objects.requireNonNull(color)); return this; }
        /**
         * A non-Color element fails the cast with ClassCastException, where Bukkit checks it and
         * throws IllegalArgumentException.
         */
        public Builder withColor(Iterable<?> colors) { for (Object c : colors) withColor((Color) c); return this; }
        public Builder withFade(Color color) { fade.add(Objects.requireNonNull(color)); return this; }
        public Builder withFade(Iterable<?> colors) { for (Object c : colors) withFade((Color) c); return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("a firework effect needs a color");
            return new FireworkEffect(flicker, trail, colors, fade, type);
        }
    }
}
