// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
