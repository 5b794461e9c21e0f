// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.datapack;

import java.util.Collection;

public interface DatapackManager {
    Collection<Datapack> getEnabledPacks();
}
