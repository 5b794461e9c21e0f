// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;

public interface TrimPattern extends Keyed {
}
