// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
    boolean isSlimeChunk();
    long getInhabitedTime();
    BlockState[] getTileEntities();
    ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemperature);
}
