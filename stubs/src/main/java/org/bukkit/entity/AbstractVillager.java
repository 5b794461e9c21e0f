// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.inventory.MerchantRecipe;

public interface AbstractVillager extends LivingEntity {
    List<MerchantRecipe> getRecipes();
}
