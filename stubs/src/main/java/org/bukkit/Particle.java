// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle implements Keyed {
    ENCHANT, END_ROD, FLAME, SOUL_FIRE_FLAME, GLOW, WITCH, ELECTRIC_SPARK, CHERRY_LEAVES, NOTE, HEART, SNOWFLAKE,
    TOTEM_OF_UNDYING, HAPPY_VILLAGER, ANGRY_VILLAGER, CLOUD, CRIT, SMOKE, LARGE_SMOKE, PORTAL, FIREWORK, BUBBLE, SPLASH,
    DRIPPING_WATER, EXPLOSION, COMPOSTER, WAX_ON, WAX_OFF, SCRAPE, NAUTILUS, DOLPHIN,
    DUST(DustOptions.class), ITEM(ItemStack.class), BLOCK(BlockData.class);

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null color is accepted here, where Bukkit's DustOptions throws
         * IllegalArgumentException.
         */
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
