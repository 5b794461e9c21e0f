// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOp();
    boolean isOnline();
    Player getPlayer();
}
