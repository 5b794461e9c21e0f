// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.loot;

import org.bukkit.Keyed;

public interface LootTable extends Keyed {
}
