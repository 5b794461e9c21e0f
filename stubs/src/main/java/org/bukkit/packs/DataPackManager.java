// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.packs;

import java.util.Collection;
import org.bukkit.World;

public interface DataPackManager {
    Collection<DataPack> getDataPacks();
    Collection<DataPack> getEnabledDataPacks(World world);
}
