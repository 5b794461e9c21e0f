// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

public interface ChunkSnapshot {
    int getX();
    int getZ();
    boolean isSectionEmpty(int section);
    Material getBlockType(int x, int y, int z);
}
