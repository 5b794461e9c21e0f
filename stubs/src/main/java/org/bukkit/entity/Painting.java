// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.entity;

import org.bukkit.Art;

public interface Painting extends Hanging {
    Art getArt();
    boolean setArt(Art art, boolean force);
}
