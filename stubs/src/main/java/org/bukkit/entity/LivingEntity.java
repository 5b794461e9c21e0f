// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity, Attributable {
    double getHealth();
    void setHealth(double health);
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
    Collection<PotionEffect> getActivePotionEffects();
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
}
