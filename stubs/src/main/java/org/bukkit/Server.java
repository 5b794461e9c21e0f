// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.packs.DataPackManager;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    String getIp();
    int getPort();
    String getMotd();
    int getMaxPlayers();
    boolean getOnlineMode();
    Logger getLogger();
    UnsafeValues getUnsafe();
    boolean isPrimaryThread();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    Set<OfflinePlayer> getOperators();
    List<World> getWorlds();
    World getWorld(String name);
    int getSpawnRadius();
    Inventory createInventory(InventoryHolder holder, int size, String title);
    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
    Iterator<Recipe> recipeIterator();
    List<Recipe> getRecipesFor(ItemStack result);
    Advancement getAdvancement(NamespacedKey key);
    Iterator<Advancement> advancementIterator();
    <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> type);
    ItemFactory getItemFactory();
    /** The block state written as {@code oak_stairs[facing=north]}; a host without block states refuses it. */
    default BlockData createBlockData(String data) { throw new IllegalArgumentException("no block states here: " + data); }
    DataPackManager getDataPackManager();
    io.papermc.paper.datapack.DatapackManager getDatapackManager();
    PlayerProfile createPlayerProfile(UUID id, String name);
}
