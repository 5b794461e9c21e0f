// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
