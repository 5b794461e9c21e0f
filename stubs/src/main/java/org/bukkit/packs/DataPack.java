// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.packs;

import org.bukkit.Keyed;

public interface DataPack extends Keyed {
    enum Source { DEFAULT, BUILT_IN, FEATURE, WORLD, SERVER }

    String getTitle();
    String getDescription();
    Source getSource();
    boolean isEnabled();
}
