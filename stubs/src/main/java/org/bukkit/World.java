// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BiomeSearchResult;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.StructureSearchResult;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    long getSeed();
    File getWorldFolder();
    Location getSpawnLocation();
    Difficulty getDifficulty();
    WorldBorder getWorldBorder();
    int getMinHeight();
    int getMaxHeight();
    List<Player> getPlayers();

    long getTime();
    void setTime(long time);
    long getFullTime();
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    int getWeatherDuration();
    void setWeatherDuration(int ticks);
    int getThunderDuration();
    void setThunderDuration(int ticks);
    int getClearWeatherDuration();
    void setClearWeatherDuration(int ticks);

    String[] getGameRules();
    <T> T getGameRuleValue(GameRule<T> rule);

    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);

    Collection<Entity> getNearbyEntities(BoundingBox box);
    Collection<Entity> getNearbyEntities(Location at, double x, double y, double z);
    <T extends Entity> T spawn(Location at, Class<T> type);
    <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup);
    Item dropItemNaturally(Location at, ItemStack item);
    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed);

    StructureSearchResult locateNearestStructure(Location origin, Structure structure, int radius, boolean unexplored);
    BiomeSearchResult locateNearestBiome(Location origin, int radius, int horizontalStep, int verticalStep, Biome... biomes);
}
