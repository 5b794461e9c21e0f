// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.advancement;

public interface AdvancementDisplay {
    String getTitle();
    String getDescription();
    boolean isHidden();
}
