// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkEffectMeta extends ItemMeta {
    boolean hasEffect();
    FireworkEffect getEffect();
    void setEffect(FireworkEffect effect);
}
