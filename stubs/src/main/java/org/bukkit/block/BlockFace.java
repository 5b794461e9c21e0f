// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block;

public enum BlockFace {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0),
    /**
     * Only these eleven faces exist here; Bukkit also has the in-between ones such as
     * NORTH_NORTH_EAST.
     */
    NORTH_EAST(1, 0, -1), NORTH_WEST(-1, 0, -1), SOUTH_EAST(1, 0, 1), SOUTH_WEST(-1, 0, 1), SELF(0, 0, 0);

    private final int modX, modY, modZ;

    BlockFace(int modX, int modY, int modZ) { this.modX = modX; this.modY = modY; this.modZ = modZ; }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }

    public BlockFace getOppositeFace() {
        for (BlockFace face : values()) if (face.modX == -modX && face.modY == -modY && face.modZ == -modZ) return face;
        return SELF;
    }

    public org.bukkit.util.Vector getDirection() { return new org.bukkit.util.Vector(modX, modY, modZ).normalize(); }
}
