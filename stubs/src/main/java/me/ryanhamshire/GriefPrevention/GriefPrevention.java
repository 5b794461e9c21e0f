// Stand-in for GriefPrevention (no registry serves it): only what Allay calls.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.World;

public class GriefPrevention {
    public static GriefPrevention instance;
    public DataStore dataStore;

    public GriefPrevention(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public boolean claimsEnabledForWorld(World world) {
        return true;
    }
}
