// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.generator.structure;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * An enum here, while Bukkit's Structure is a registry-backed abstract class.
 */
public enum Structure implements Keyed {
    VILLAGE_PLAINS, VILLAGE_DESERT, VILLAGE_SAVANNA, VILLAGE_SNOWY, VILLAGE_TAIGA, PILLAGER_OUTPOST, MINESHAFT, MINESHAFT_MESA,
    STRONGHOLD, DESERT_PYRAMID, JUNGLE_PYRAMID, IGLOO, SWAMP_HUT, MONUMENT, MANSION, SHIPWRECK, BURIED_TREASURE, OCEAN_RUIN_COLD,
    OCEAN_RUIN_WARM, RUINED_PORTAL, ANCIENT_CITY, TRAIL_RUINS, TRIAL_CHAMBERS, FORTRESS, BASTION_REMNANT, NETHER_FOSSIL, END_CITY;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
