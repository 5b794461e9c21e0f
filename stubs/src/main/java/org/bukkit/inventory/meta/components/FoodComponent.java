// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta.components;

public interface FoodComponent {
    int getNutrition();
    void setNutrition(int nutrition);
    float getSaturation();
    void setSaturation(float saturation);
    boolean canAlwaysEat();
    void setCanAlwaysEat(boolean always);
}
