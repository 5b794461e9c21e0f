// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {
    boolean hasTrim();
    ArmorTrim getTrim();
    void setTrim(ArmorTrim trim);
}
