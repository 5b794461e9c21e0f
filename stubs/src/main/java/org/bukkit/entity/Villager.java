// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.entity;

public interface Villager extends AbstractVillager {
    enum Profession { NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH }

    Profession getProfession();
    int getVillagerLevel();
}
