// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.advancement;

import org.bukkit.inventory.ItemStack;

public interface AdvancementDisplay {
    String getTitle();
    String getDescription();
    ItemStack getIcon();
    boolean shouldShowToast();
    boolean shouldAnnounceChat();
    boolean isHidden();
    AdvancementDisplayType getType();
}
