// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color BLACK = fromRGB(0x000000);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("not an RGB value: " + rgb);
        return new Color(rgb);
    }
    /**
     * Components are not range-checked as in Bukkit; only bits past 24 throw, so green 300 bleeds
     * into red.
     */
    public static Color fromRGB(int red, int green, int blue) { return fromRGB((red << 16) | (green << 8) | blue); }

    public int asRGB() { return rgb; }
    public int getRed() { return (rgb >> 16) & 0xFF; }
    public int getGreen() { return (rgb >> 8) & 0xFF; }
    public int getBlue() { return rgb & 0xFF; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return String.format("Color[#%06X]", rgb); }
}
