// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.map;

import org.bukkit.World;

public interface MapView {
    enum Scale {
        CLOSEST(0), CLOSE(1), NORMAL(2), FAR(3), FARTHEST(4);

        private final byte value;

        Scale(int value) { this.value = (byte) value; }

        public byte getValue() { return value; }
    }

    int getId();
    Scale getScale();
    int getCenterX();
    int getCenterZ();
    World getWorld();
    boolean isLocked();
}
