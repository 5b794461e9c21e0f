// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    int getPower();
    void setPower(int power);
    boolean hasEffects();
    List<FireworkEffect> getEffects();
    int getEffectsSize();
    void addEffect(FireworkEffect effect);
    void addEffects(Iterable<FireworkEffect> effects);
    void clearEffects();
}
