// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block;

import org.bukkit.loot.Lootable;

public interface ShulkerBox extends Container, Lootable {
}
