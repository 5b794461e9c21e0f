// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface WallHangingSign extends Directional, Waterlogged {
}
