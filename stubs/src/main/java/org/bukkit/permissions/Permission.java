// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.permissions;

/**
 * Unlike Bukkit's, this stub keeps no child permissions and has no setDefault, so the default
 * stays as constructed.
 */
public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final PermissionDefault defaultValue;
    private String description = "";

    public Permission(String name) { this(name, DEFAULT_PERMISSION); }
    public Permission(String name, PermissionDefault defaultValue) { this.name = name; this.defaultValue = defaultValue; }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
}
