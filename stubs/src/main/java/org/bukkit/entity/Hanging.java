// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    BlockFace getFacing();
    BlockFace getAttachedFace();
    boolean setFacingDirection(BlockFace face, boolean force);
}
