// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.BoundingBox;

public interface Block extends Metadatable {
    World getWorld();
    Chunk getChunk();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    BlockState getState();
    Biome getBiome();
    BoundingBox getBoundingBox();
    Block getRelative(BlockFace face);
    Block getRelative(int dx, int dy, int dz);
    boolean isEmpty();
    boolean isLiquid();
    boolean isPassable();
    int getBlockPower();
}
