// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
}
