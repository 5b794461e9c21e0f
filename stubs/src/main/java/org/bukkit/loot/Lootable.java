// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.loot;

public interface Lootable {
    LootTable getLootTable();
    void setLootTable(LootTable table);
}
