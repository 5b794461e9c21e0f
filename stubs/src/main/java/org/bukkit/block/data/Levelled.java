// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();
    void setLevel(int level);
    int getMaximumLevel();
}
