// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Biome;

public interface BiomeSearchResult {
    Biome getBiome();
    Location getLocation();
}
