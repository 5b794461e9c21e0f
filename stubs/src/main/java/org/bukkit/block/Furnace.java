// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block;

public interface Furnace extends Container {
    short getBurnTime();
    short getCookTime();
}
