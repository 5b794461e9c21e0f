// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ArmorMeta {
    Color getColor();
    void setColor(Color color);
}
