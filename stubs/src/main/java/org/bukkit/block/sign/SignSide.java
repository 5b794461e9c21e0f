// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block.sign;

public interface SignSide {
    String[] getLines();
    String getLine(int index);
    void setLine(int index, String line);
}
