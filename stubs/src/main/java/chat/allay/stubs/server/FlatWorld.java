// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Barrel;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.block.data.type.WallHangingSign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.loot.LootTable;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionType;
import org.bukkit.util.BiomeSearchResult;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.StructureSearchResult;
import org.yaml.snakeyaml.Yaml;

/**
 * A flat world: bedrock at the bottom, dirt up to grass at y 63, air above. Blocks that were set live in a map, with
 * their data and, for containers and signs, a tile that keeps their contents; brewing stands and furnaces work each tick.
 */
final class FlatWorld implements World, WorldBorder {
    static final int MIN = -64, MAX = 320, GROUND = 63;

    record Pos(int x, int y, int z) {}

    private final Host host;
    private final String name;
    private final UUID uid;
    private final Map<Pos, Material> types = new ConcurrentHashMap<>();
    private final Map<Pos, BlockData> datas = new ConcurrentHashMap<>();
    private final Map<Pos, Tile> tiles = new ConcurrentHashMap<>();
    private final Map<Pos, Host.Metadata> blockMetadata = new ConcurrentHashMap<>();
    /** The biomes the console set, by chunk (y 0), plains elsewhere; and the structures it placed, at their x and z (y 0). */
    private final Map<Pos, Biome> biomes = new ConcurrentHashMap<>();
    private final Map<Pos, Structure> structures = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long time = 1000, fullTime = 1000;
    private volatile boolean storm, thundering;
    private volatile int weatherDuration, thunderDuration, clearDuration;

    FlatWorld(Host host, String name) {
        this.host = host;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    // ---- blocks ----

    Material type(int x, int y, int z) {
        Material set = types.get(new Pos(x, y, z));
        if (set != null) return set;
        if (y < MIN || y >= MAX) return Material.VOID_AIR;
        return y == MIN ? Material.BEDROCK : y < GROUND ? Material.DIRT : y == GROUND ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** Sets a block, dropping its old data and tile and making a fresh tile for a container or sign. */
    void set(int x, int y, int z, Material type, BlockData data) {
        Pos pos = new Pos(x, y, z);
        types.put(pos, type);
        datas.put(pos, data != null && data.getMaterial() == type ? data.clone() : Data.of(type));
        Tile old = tiles.remove(pos);
        if (old != null && old.inventory != null) for (var viewer : old.inventory.getViewers()) viewer.closeInventory();
        Tile tile = Tile.of(this, pos, type);
        if (tile != null) tiles.put(pos, tile);
    }

    /** Runs the brewing stands and furnaces one tick. */
    void tick() {
        time = (time + 1) % 24000;
        fullTime++;
        for (Tile tile : tiles.values()) tile.tick();
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new At(x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public int getHighestBlockYAt(int x, int z) {
        int top = GROUND;
        for (Map.Entry<Pos, Material> e : types.entrySet()) {
            Pos p = e.getKey();
            if (p.x == x && p.z == z && p.y > top && !e.getValue().isAir()) top = p.y;
        }
        while (top > MIN && type(x, top, z).isAir()) top--;
        return top;
    }
    /**
     * Every chunk counts as loaded here, while a real world answers false for a chunk that is not
     * in memory.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    @Override public Chunk getChunkAt(int x, int z) { return new Piece(x, z); }

    /** A block of this world, equal to any other for the same spot. */
    final class At implements Block {
        final int x, y, z;

        At(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

        private Pos pos() { return new Pos(x, y, z); }

        @Override public World getWorld() { return FlatWorld.this; }
        @Override public Chunk getChunk() { return new Piece(x >> 4, z >> 4); }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Location getLocation() { return new Location(FlatWorld.this, x, y, z); }
        @Override public Material getType() { return type(x, y, z); }
        @Override public void setType(Material type) { set(x, y, z, type, null); }
        /**
         * The physics flag is ignored, so neighbouring blocks never update, as they can on a real
         * server when it is true.
         */
        @Override public void setType(Material type, boolean applyPhysics) { set(x, y, z, type, null); }
        @Override public BlockData getBlockData() {
            BlockData data = datas.get(pos());
            return data == null ? Data.of(getType()) : data.clone();
        }
        @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
        @Override public void setBlockData(BlockData data, boolean applyPhysics) {
            if (data.getMaterial() == getType()) datas.put(pos(), data.clone());
            else set(x, y, z, data.getMaterial(), data);
        }
        @Override public BlockState getState() {
            Tile tile = tiles.get(pos());
            return tile != null ? tile.state() : new State(this, getType(), getBlockData());
        }
        @Override public Biome getBiome() { return biome(x, z); }
        /**
         * A solid block gets a full cube and any other block an empty box at its corner, while the
         * game uses each block's own shape, such as half a cube for a bottom slab.
         */
        @Override public BoundingBox getBoundingBox() {
            return getType().isSolid() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
        }
        @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
        @Override public Block getRelative(int dx, int dy, int dz) { return new At(x + dx, y + dy, z + dz); }
        @Override public boolean isEmpty() { return getType().isAir(); }
        @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
        @Override public boolean isPassable() { return !getType().isSolid(); }
        /** No signals run here: a block beside a redstone block gets its full power, any other none. */
        @Override public int getBlockPower() {
            for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN))
                if (getRelative(face).getType() == Material.REDSTONE_BLOCK) return 15;
            return 0;
        }

        private Host.Metadata metadata() { return blockMetadata.computeIfAbsent(pos(), p -> new Host.Metadata()); }
        @Override public List<MetadataValue> getMetadata(String key) { return metadata().getMetadata(key); }
        @Override public boolean hasMetadata(String key) { return metadata().hasMetadata(key); }
        @Override public void setMetadata(String key, MetadataValue value) { metadata().setMetadata(key, value); }
        @Override public void removeMetadata(String key, Plugin owner) { metadata().removeMetadata(key, owner); }

        @Override public boolean equals(Object o) { return o instanceof At b && b.x == x && b.y == y && b.z == z && b.getWorld() == getWorld(); }
        @Override public int hashCode() { return pos().hashCode(); }
        @Override public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
    }

    /** A 16 x 16 column of the world. */
    final class Piece implements Chunk {
        final int cx, cz;

        Piece(int cx, int cz) { this.cx = cx; this.cz = cz; }

        @Override public int getX() { return cx; }
        @Override public int getZ() { return cz; }
        @Override public World getWorld() { return FlatWorld.this; }
        @Override public Block getBlock(int x, int y, int z) { return new At((cx << 4) + (x & 15), y, (cz << 4) + (z & 15)); }
        /**
         * These are fixed here, while in the game about one chunk in ten is a slime chunk, chosen
         * from the seed, and inhabited time grows while players stay in the chunk.
         */
        @Override public boolean isSlimeChunk() { return false; }
        @Override public long getInhabitedTime() { return 0; }
        @Override public BlockState[] getTileEntities() {
            List<BlockState> states = new ArrayList<>();
            for (Tile tile : tiles.values()) if (tile.pos.x() >> 4 == cx && tile.pos.z() >> 4 == cz) states.add(tile.state());
            return states.toArray(new BlockState[0]);
        }
        /**
         * The three flags are ignored.
         */
        @Override public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemperature) {
            Map<Pos, Material> copy = new HashMap<>();
            types.forEach((p, m) -> { if (p.x() >> 4 == cx && p.z() >> 4 == cz) copy.put(p, m); });
            return new ChunkSnapshot() {
                @Override public int getX() { return cx; }
                @Override public int getZ() { return cz; }
                @Override public boolean isSectionEmpty(int section) {
                    int bottom = MIN + section * 16;
                    if (bottom <= GROUND) return false;
                    for (Pos p : copy.keySet()) if (p.y() >= bottom && p.y() < bottom + 16 && !copy.get(p).isAir()) return false;
                    return true;
                }
                @Override public Material getBlockType(int x, int y, int z) {
                    Pos p = new Pos((cx << 4) + x, y, (cz << 4) + z);
                    Material m = copy.get(p);
                    return m != null ? m : type(p.x(), y, p.z());
                }
            };
        }
        @Override public boolean equals(Object o) { return o instanceof Piece p && p.cx == cx && p.cz == cz; }
        @Override public int hashCode() { return cx * 31 + cz; }
    }

    // ---- block data ----

    /** A block's data: its type, and the facing, level or water a type keeps. */
    static class Data implements BlockData {
        final Material type;
        BlockFace facing = BlockFace.NORTH;
        int level;
        boolean waterlogged;

        Data(Material type) { this.type = type; }

        /**
         * Only facing, level and waterlogged are kept, so other properties, such as a stair's half
         * or a slab's type, are missing from the data and from getAsString, which in the game
         * lists every property of the block.
         */
        static Data of(Material type) {
            String n = type.name();
            if (type == Material.HOPPER) return new HopperData(type);
            if (n.endsWith("_WALL_HANGING_SIGN")) return new HangingData(type);
            if (n.endsWith("_WALL_SIGN")) return new WallSignData(type);
            if (type == Material.WATER || type == Material.LAVA) return new Level(type);
            if (n.endsWith("CHEST") || n.endsWith("FURNACE") || n.endsWith("_STAIRS") || n.endsWith("_WALL_BANNER") || n.endsWith("WALL_TORCH")
                || n.endsWith("_WALL_HEAD") || n.endsWith("_WALL_SKULL") || Set.of("BARREL", "SMOKER", "DISPENSER", "DROPPER", "OBSERVER",
                "PISTON", "STICKY_PISTON", "LADDER", "LECTERN", "LOOM", "STONECUTTER", "GRINDSTONE", "ANVIL", "CARVED_PUMPKIN",
                "JACK_O_LANTERN", "BELL", "REPEATER", "COMPARATOR", "END_ROD").contains(n)) return new Facing(type);
            return new Data(type);
        }

        public BlockFace getFacing() { return facing; }
        public void setFacing(BlockFace facing) {
            if (!getFaces().contains(facing)) throw new IllegalArgumentException(type + " can't face " + facing);
            this.facing = facing;
        }
        public Set<BlockFace> getFaces() {
            Set<BlockFace> faces = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
            if (Set.of("BARREL", "DISPENSER", "DROPPER", "OBSERVER", "PISTON", "STICKY_PISTON", "END_ROD").contains(type.name())) {
                faces.add(BlockFace.UP);
                faces.add(BlockFace.DOWN);
            }
            if (type == Material.HOPPER) {
                faces.add(BlockFace.DOWN);
            }
            return faces;
        }
        public int getLevel() { return level; }
        public void setLevel(int level) {
            if (level < 0 || level > 15) throw new IllegalArgumentException("level " + level);
            this.level = level;
        }
        public int getMaximumLevel() { return 15; }
        public boolean isWaterlogged() { return waterlogged; }
        public void setWaterlogged(boolean waterlogged) { this.waterlogged = waterlogged; }

        @Override public Material getMaterial() { return type; }
        @Override public String getAsString() {
            List<String> props = new ArrayList<>();
            if (this instanceof Directional) props.add("facing=" + facing.name().toLowerCase(Locale.ROOT));
            if (this instanceof Levelled) props.add("level=" + level);
            if (this instanceof org.bukkit.block.data.Waterlogged) props.add("waterlogged=" + waterlogged);
            return type.getKey() + (props.isEmpty() ? "" : "[" + String.join(",", props) + "]");
        }
        @Override public Data clone() {
            try {
                return (Data) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
        @Override public boolean equals(Object o) { return o instanceof Data d && d.getClass() == getClass() && d.getAsString().equals(getAsString()); }
        @Override public int hashCode() { return getAsString().hashCode(); }
        @Override public String toString() { return getAsString(); }
    }

    static class Facing extends Data implements Directional { Facing(Material type) { super(type); } }
    static final class HopperData extends Facing implements Hopper { HopperData(Material type) { super(type); facing = BlockFace.DOWN; } }
    static final class WallSignData extends Facing implements WallSign { WallSignData(Material type) { super(type); } }
    static final class HangingData extends Facing implements WallHangingSign { HangingData(Material type) { super(type); } }
    static final class Level extends Data implements Levelled { Level(Material type) { super(type); } }

    // ---- tiles and states ----

    /** What a container or sign keeps: its inventory, its machine's counters, its lines; an ender chest's is the player's own. */
    static final class Tile {
        final FlatWorld world;
        final Pos pos;
        final Material type;
        Inv inventory;
        int brewingTime, fuelLevel;
        short burnTime, cookTime;
        final String[][] lines = {{"", "", "", ""}, {"", "", "", ""}};
        private BlockState holder;

        private Tile(FlatWorld world, Pos pos, Material type) { this.world = world; this.pos = pos; this.type = type; }

        static Tile of(FlatWorld world, Pos pos, Material type) {
            String n = type.name();
            // Each chest is a 27-slot inventory of its own, even beside another chest, while the
            // game joins two adjacent chests into one inventory of 54 slots.
            int size = n.endsWith("CHEST") || n.endsWith("SHULKER_BOX") || type == Material.BARREL ? 27
                : type == Material.HOPPER ? 5 : type == Material.DISPENSER || type == Material.DROPPER ? 9
                : n.endsWith("FURNACE") || type == Material.SMOKER ? 3 : 0;
            boolean sign = n.endsWith("_SIGN");
            if (size == 0 && type != Material.BREWING_STAND && !sign) return null;
            Tile tile = new Tile(world, pos, type);
            tile.holder = tile.state();
            Location at = new Location(world, pos.x(), pos.y(), pos.z());
            if (type == Material.BREWING_STAND) tile.inventory = new Inv.Brewer((BrewingStand) tile.holder, at);
            else if (size > 0 && type != Material.ENDER_CHEST) tile.inventory = new Inv((org.bukkit.inventory.InventoryHolder) tile.holder, size, pretty(type), at);
            return tile;
        }

        /** A fresh state of the block, of the kind its type has. */
        BlockState state() {
            At block = world.new At(pos.x(), pos.y(), pos.z());
            BlockData data = block.getBlockData();
            String n = type.name();
            if (type == Material.BREWING_STAND) return new Stand(block, this, data);
            if (type == Material.ENDER_CHEST) return new State(block, type, data);
            if (n.endsWith("FURNACE") || type == Material.SMOKER) return new Oven(block, this, data);
            if (type == Material.BARREL) return new Keg(block, this, data);
            if (n.endsWith("SHULKER_BOX")) return new Box(block, this, data);
            if (n.endsWith("CHEST")) return new Chest_(block, this, data);
            if (n.endsWith("_SIGN")) return new Board(block, this, data);
            return new Holder(block, this, data);
        }

        void tick() {
            if (type == Material.BREWING_STAND) brew();
            else if (inventory != null && (type.name().endsWith("FURNACE") || type == Material.SMOKER)) smelt();
        }

        /** A stand brews for 400 ticks while it has an ingredient that changes a bottle; blaze powder gives 20 brews. */
        private void brew() {
            Inv.Brewer in = (Inv.Brewer) inventory;
            boolean can = in.getIngredient() != null && canBrew(in);
            if (brewingTime > 0) {
                if (!can) { brewingTime = 0; return; }
                if (--brewingTime == 0) {
                    var event = new org.bukkit.event.inventory.BrewEvent(world.new At(pos.x(), pos.y(), pos.z()), in, fuelLevel);
                    world.host.callEvent(event);
                    if (event.isCancelled()) return;
                    ItemStack ingredient = in.getIngredient();
                    for (int s = 0; s < 3; s++) {
                        ItemStack result = Brews.result(in.getItem(s), ingredient.getType());
                        if (result != null) in.setItem(s, result);
                    }
                    ingredient.setAmount(ingredient.getAmount() - 1);
                    in.setIngredient(ingredient.getAmount() > 0 ? ingredient : null);
                }
                return;
            }
            if (!can) return;
            ItemStack fuel = in.getFuel();
            // Blaze powder is taken without calling BrewingStandFuelEvent, which a Bukkit server
            // calls first so that a plugin can cancel it or change the fuel.
            if (fuelLevel <= 0 && fuel != null && fuel.getType() == Material.BLAZE_POWDER) {
                fuel.setAmount(fuel.getAmount() - 1);
                in.setFuel(fuel.getAmount() > 0 ? fuel : null);
                fuelLevel = 20;
            }
            if (fuelLevel > 0) {
                fuelLevel--;
                brewingTime = 400;
            }
        }

        private static boolean canBrew(Inv.Brewer in) {
            for (int s = 0; s < 3; s++) if (Brews.result(in.getItem(s), in.getIngredient().getType()) != null) return true;
            return false;
        }

        /** A furnace smelts in 200 ticks (100 in blast furnaces and smokers) while fuel burns. */
        private void smelt() {
            // No FurnaceBurnEvent or FurnaceSmeltEvent is called here, though a Bukkit server
            // calls the first before it burns fuel and the second before it finishes an item.
            ItemStack input = inventory.getItem(0), fuel = inventory.getItem(1), out = inventory.getItem(2);
            ItemStack result = input == null ? null : world.host.smelted(input, type);
            boolean fits = result != null && (out == null || (out.isSimilar(result) && out.getAmount() + result.getAmount() <= out.getMaxStackSize()));
            if (burnTime > 0) burnTime--;
            if (burnTime == 0 && fits && fuel != null && Brews.burns(fuel.getType()) > 0) {
                burnTime = (short) Brews.burns(fuel.getType());
                fuel.setAmount(fuel.getAmount() - 1);
                inventory.setItem(1, fuel.getAmount() > 0 ? fuel : fuel.getType() == Material.LAVA_BUCKET ? new ItemStack(Material.BUCKET) : null);
            }
            if (burnTime > 0 && fits) {
                int total = type == Material.FURNACE ? 200 : 100;
                if (++cookTime >= total) {
                    cookTime = 0;
                    input.setAmount(input.getAmount() - 1);
                    inventory.setItem(0, input.getAmount() > 0 ? input : null);
                    if (out == null) inventory.setItem(2, result);
                    else out.setAmount(out.getAmount() + result.getAmount());
                }
            } else {
                // When nothing burns, progress drops to 0 at once here, while the game winds an
                // unlit furnace's progress back two ticks at a time.
                cookTime = 0;
            }
        }

        private static String pretty(Material type) {
            String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
            return Character.toUpperCase(n.charAt(0)) + n.substring(1);
        }
    }

    /** A block's state, taken when asked; update() writes back what can change. */
    static class State implements BlockState {
        final At block;
        final Material type;
        final BlockData data;
        private final Host.Metadata metadata = new Host.Metadata();

        State(At block, Material type, BlockData data) { this.block = block; this.type = type; this.data = data; }

        @Override public Block getBlock() { return block; }
        @Override public World getWorld() { return block.getWorld(); }
        @Override public Location getLocation() { return block.getLocation(); }
        @Override public int getX() { return block.x; }
        @Override public int getY() { return block.y; }
        @Override public int getZ() { return block.z; }
        @Override public Material getType() { return type; }
        @Override public BlockData getBlockData() { return data.clone(); }
        @Override public boolean update() { return update(false, true); }
        @Override public boolean update(boolean force) { return update(force, true); }
        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (block.getType() != type) {
                if (!force) return false;
                block.setType(type);
            }
            block.setBlockData(data);
            return true;
        }
        @Override public List<MetadataValue> getMetadata(String key) { return metadata.getMetadata(key); }
        @Override public boolean hasMetadata(String key) { return metadata.hasMetadata(key); }
        @Override public void setMetadata(String key, MetadataValue value) { metadata.setMetadata(key, value); }
        @Override public void removeMetadata(String key, Plugin owner) { metadata.removeMetadata(key, owner); }
    }

    /** A container's state: its inventory is the block's own. */
    static class Holder extends State implements Container {
        final Tile tile;
        private LootTable loot;

        Holder(At block, Tile tile, BlockData data) { super(block, tile.type, data); this.tile = tile; }

        @Override public Inventory getInventory() { return tile.inventory; }
        public LootTable getLootTable() { return loot; }
        public void setLootTable(LootTable table) { loot = table; }
    }

    static final class Chest_ extends Holder implements Chest { Chest_(At b, Tile t, BlockData d) { super(b, t, d); } }
    static final class Keg extends Holder implements Barrel { Keg(At b, Tile t, BlockData d) { super(b, t, d); } }
    static final class Box extends Holder implements ShulkerBox { Box(At b, Tile t, BlockData d) { super(b, t, d); } }

    static final class Oven extends Holder implements Furnace {
        Oven(At b, Tile t, BlockData d) { super(b, t, d); }
        @Override public short getBurnTime() { return tile.burnTime; }
        @Override public short getCookTime() { return tile.cookTime; }
    }

    /** A brewing stand's state: the counters are read when taken and written by update(). */
    static final class Stand extends Holder implements BrewingStand {
        private int brewingTime, fuelLevel;

        Stand(At b, Tile t, BlockData d) {
            super(b, t, d);
            brewingTime = t.brewingTime;
            fuelLevel = t.fuelLevel;
        }

        @Override public Inv.Brewer getInventory() { return (Inv.Brewer) tile.inventory; }
        @Override public int getBrewingTime() { return brewingTime; }
        @Override public void setBrewingTime(int ticks) { brewingTime = ticks; }
        @Override public int getFuelLevel() { return fuelLevel; }
        @Override public void setFuelLevel(int level) { fuelLevel = level; }
        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            tile.brewingTime = brewingTime;
            tile.fuelLevel = fuelLevel;
            return true;
        }
    }

    /** A sign's state: both sides' lines, written by update(). */
    static final class Board extends State implements Sign {
        private final Tile tile;
        private final String[][] lines;

        Board(At b, Tile t, BlockData d) {
            super(b, t.type, d);
            tile = t;
            lines = new String[][] {t.lines[0].clone(), t.lines[1].clone()};
        }

        @Override public SignSide getSide(Side side) {
            String[] of = lines[side.ordinal()];
            return new SignSide() {
                @Override public String[] getLines() { return of.clone(); }
                @Override public String getLine(int index) { return of[index]; }
                @Override public void setLine(int index, String line) { of[index] = line == null ? "" : line; }
            };
        }
        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            tile.lines[0] = lines[0].clone();
            tile.lines[1] = lines[1].clone();
            return true;
        }
    }

    // ---- entities ----

    /**
     * An entity of the given API type, made as a proxy whose getters and setters read and write named values
     * (setItem(x) keeps "item", getItem() reads it); the members every entity has are answered here.
     */
    @SuppressWarnings("unchecked")
    <T extends Entity> T entity(Class<T> type, Location at, Map<String, Object> values) {
        Map<String, Object> v = new ConcurrentHashMap<>(values);
        UUID id = UUID.randomUUID();
        String kind = type.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
        EntityType entityType = EntityType.valueOf(kind);
        v.putIfAbsent("location", at.clone());
        v.putIfAbsent("facing", BlockFace.SOUTH);
        Host.Metadata metadata = new Host.Metadata();
        Object[] self = new Object[1];
        T proxy = (T) Proxy.newProxyInstance(FlatWorld.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            String name = m.getName();
            switch (name) {
                case "getUniqueId": return id;
                case "getType": return entityType;
                case "getWorld": return this;
                case "getServer": return host;
                case "getName": return kind.toLowerCase(Locale.ROOT);
                case "getLocation": return ((Location) v.get("location")).clone();
                case "teleport": v.put("location", ((Location) args[0]).clone()); return true;
                case "isValid": return entities.contains(self[0]);
                case "isDead": return !entities.contains(self[0]);
                case "remove": entities.remove(self[0]); return null;
                case "getAttachedFace": return ((BlockFace) v.get("facing")).getOppositeFace();
                case "setFacingDirection": v.put("facing", args[0]); return true;
                case "getNearbyEntities": return nearby(((Location) v.get("location")), (Double) args[0], (Double) args[1], (Double) args[2]);
                case "getMetadata": return metadata.getMetadata((String) args[0]);
                case "hasMetadata": return metadata.hasMetadata((String) args[0]);
                case "setMetadata": metadata.setMetadata((String) args[0], (MetadataValue) args[1]); return null;
                case "removeMetadata": metadata.removeMetadata((String) args[0], (Plugin) args[1]); return null;
                case "equals": return p == args[0];
                case "hashCode": return id.hashCode();
                case "toString": return entityType + "{" + v.get("location") + "}";
                default: break;
            }
            // Here setters only store their value, and a getter that was never set gives null,
            // false or zero, so nothing moves, ages or acts as the game's entity would.
            String key = name.replaceFirst("^(get|set|is)", "");
            key = key.isEmpty() ? name : Character.toLowerCase(key.charAt(0)) + key.substring(1);
            if (name.startsWith("set") && args != null && args.length > 0) {
                if (args[0] == null) v.remove(key);
                else v.put(key, args[0]);
                return m.getReturnType() == boolean.class ? true : null;
            }
            Object value = v.get(key);
            if (value != null || !m.getReturnType().isPrimitive()) return value;
            Class<?> r = m.getReturnType();
            return r == boolean.class ? false : r == void.class ? null : r == int.class ? 0 : r == long.class ? 0L
                : r == double.class ? 0.0 : r == float.class ? 0f : r == short.class ? (short) 0 : r == byte.class ? (byte) 0 : '\0';
        });
        self[0] = proxy;
        return proxy;
    }

    private List<Entity> nearby(Location at, double dx, double dy, double dz) {
        return new ArrayList<>(getNearbyEntities(new BoundingBox(at.getX() - dx, at.getY() - dy, at.getZ() - dz, at.getX() + dx, at.getY() + dy, at.getZ() + dz)));
    }

    @Override public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) if (box.contains(e.getLocation().toVector())) found.add(e);
        for (Player p : getPlayers()) if (box.contains(p.getLocation().toVector())) found.add(p);
        return found;
    }
    @Override public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) { return nearby(at, x, y, z); }
    @Override public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, null); }
    @Override public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity = entity(type, at, Map.of());
        if (setup != null) setup.accept(entity);
        entities.add(entity);
        return entity;
    }
    @Override public Item dropItemNaturally(Location at, ItemStack item) {
        // The item lands exactly at the location, without the small random offset that a Bukkit
        // server adds when it drops an item naturally.
        Item dropped = entity(Item.class, at, Map.of("itemStack", item.clone()));
        entities.add(dropped);
        host.print("world", "dropped " + Show.item(item) + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
        return dropped;
    }
    /** Shown to the players within 32 blocks, as a server sends them. */
    @Override public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
        for (Player p : getPlayers())
            if (p.getLocation().distanceSquared(at) <= 32 * 32) p.spawnParticle(particle, at, count, dx, dy, dz, speed, null, false);
    }

    // ---- the rest of the world ----

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return Environment.NORMAL; }
    /**
     * The seed is always 0, whatever the world, while a real world reports the seed it was
     * generated from.
     */
    @Override public long getSeed() { return 0; }
    @Override public File getWorldFolder() { return new File(name); }
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }
    /**
     * This is always NORMAL, while a real world reports the difficulty it was set to.
     */
    @Override public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    @Override public WorldBorder getWorldBorder() { return this; }
    @Override public double getSize() { return 59_999_968; }
    @Override public int getMinHeight() { return MIN; }
    @Override public int getMaxHeight() { return MAX; }
    @Override public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player p : host.getOnlinePlayers()) if (p.getWorld() == this) here.add(p);
        return here;
    }
    @Override public long getTime() { return time; }
    /**
     * Only the time of day changes here and the full time stays as it was, while a Bukkit world
     * moves its full time by the same step.
     */
    @Override public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }
    @Override public long getFullTime() { return fullTime; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean storm) { this.storm = storm; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public int getWeatherDuration() { return weatherDuration; }
    /**
     * The weather durations are only stored and never count down, so the weather never changes on
     * its own, while the game counts them down each tick and switches the weather when they run
     * out.
     */
    @Override public void setWeatherDuration(int ticks) { weatherDuration = ticks; }
    @Override public int getThunderDuration() { return thunderDuration; }
    @Override public void setThunderDuration(int ticks) { thunderDuration = ticks; }
    @Override public int getClearWeatherDuration() { return clearDuration; }
    @Override public void setClearWeatherDuration(int ticks) { clearDuration = ticks; }

    @Override public String[] getGameRules() {
        List<String> names = new ArrayList<>();
        for (GameRule<?> rule : GameRule.values()) names.add(rule.getName());
        return names.toArray(new String[0]);
    }
    /**
     * The values are fixed defaults, not the world's current rules: an integer rule that is not
     * listed gives 0, and every boolean rule but these two gives true, while the game has its own
     * default for each rule and lets a world change it.
     */
    @SuppressWarnings("unchecked")
    @Override public <T> T getGameRuleValue(GameRule<T> rule) {
        if (rule.getType() == Integer.class) {
            Map<String, Integer> numbers = Map.of("random_tick_speed", 3, "spawn_radius", 10, "players_sleeping_percentage", 100);
            return (T) numbers.getOrDefault(rule.getName(), 0);
        }
        return (T) Boolean.valueOf(!Set.of("keep_inventory", "do_immediate_respawn").contains(rule.getName()));
    }

    Biome biome(int x, int z) { return biomes.getOrDefault(new Pos(x >> 4, 0, z >> 4), Biome.PLAINS); }
    void setBiome(int x, int z, Biome biome) { biomes.put(new Pos(x >> 4, 0, z >> 4), biome); }
    void place(Structure structure, int x, int z) { structures.put(new Pos(x, 0, z), structure); }

    /** The nearest placed structure of the type within the radius (in chunks), at ground level. */
    @Override public StructureSearchResult locateNearestStructure(Location origin, Structure structure, int radius, boolean unexplored) {
        // Only structures given to place() are found, and the unexplored flag is ignored, while
        // the game searches the structures its generator lays out.
        Location best = null;
        for (Map.Entry<Pos, Structure> e : structures.entrySet()) {
            Location at = new Location(this, e.getKey().x(), GROUND + 1, e.getKey().z());
            if (e.getValue() != structure || Math.hypot(at.getX() - origin.getX(), at.getZ() - origin.getZ()) > radius * 16) continue;
            if (best == null || at.distanceSquared(origin) < best.distanceSquared(origin)) best = at;
        }
        Location found = best;
        return found == null ? null : new StructureSearchResult() {
            @Override public Structure getStructure() { return structure; }
            @Override public Location getLocation() { return found.clone(); }
        };
    }

    /** The nearest chunk within the radius (in blocks) of one of the biomes: its middle, or the origin in its own chunk. */
    @Override public BiomeSearchResult locateNearestBiome(Location origin, int radius, int horizontalStep, int verticalStep, Biome... biomes) {
        // Both step values are ignored: each chunk in range is tested once here, while the game
        // samples biomes at those spacings.
        List<Biome> wanted = List.of(biomes);
        int ox = origin.getBlockX() >> 4, oz = origin.getBlockZ() >> 4, r = radius >> 4;
        Location best = null;
        for (int cx = ox - r; cx <= ox + r; cx++) {
            for (int cz = oz - r; cz <= oz + r; cz++) {
                if (!wanted.contains(biome(cx << 4, cz << 4))) continue;
                Location at = cx == ox && cz == oz ? origin.clone() : new Location(this, (cx << 4) + 8, origin.getY(), (cz << 4) + 8);
                if (at.distance(origin) <= radius && (best == null || at.distanceSquared(origin) < best.distanceSquared(origin))) best = at;
            }
        }
        Location found = best;
        return found == null ? null : new BiomeSearchResult() {
            @Override public Biome getBiome() { return biome(found.getBlockX(), found.getBlockZ()); }
            @Override public Location getLocation() { return found.clone(); }
        };
    }

    /**
     * The potion a bottle becomes with an ingredient, from the brewing recipes this server's jar ships in
     * data/minecraft/recipe/brewing (the plugin reads the same files); and the fuels furnaces burn.
     */
    static final class Brews {
        private Brews() {}

        private static final String FOLDER = "data/minecraft/recipe/brewing/";
        /** A recipe's input: the bottle's item, its potion (null for a recipe that changes the item) and the reagent. */
        private record Key(String item, String potion, String reagent) {}
        private static volatile Map<Key, String[]> table;

        /** The bottle after brewing, or null when the ingredient does nothing to it. */
        static ItemStack result(ItemStack bottle, Material ingredient) {
            if (bottle == null || !(bottle.getItemMeta() instanceof PotionMeta meta) || bottle.getType() == Material.TIPPED_ARROW) return null;
            PotionType base = meta.getBasePotionType() == null ? PotionType.WATER : meta.getBasePotionType();
            String reagent = ingredient.getKey().getKey();
            // A potion's recipe works on every form of bottle; an item's recipe keeps the potion.
            String[] to = table().get(new Key("potion", base.getKey().getKey(), reagent));
            Material kind = bottle.getType();
            if (to != null) base = Registry.POTION.get(NamespacedKey.minecraft(to[1]));
            else if ((to = table().get(new Key(kind.getKey().getKey(), null, reagent))) != null) kind = Material.matchMaterial(to[0]);
            if (to == null || base == null || kind == null) return null;
            ItemStack out = new ItemStack(kind);
            PotionMeta made = (PotionMeta) out.getItemMeta();
            made.setBasePotionType(base);
            out.setItemMeta(made);
            return out;
        }

        private static Map<Key, String[]> table() {
            if (table == null) table = load();
            return table;
        }

        @SuppressWarnings("unchecked")
        private static Map<Key, String[]> load() {
            Map<Key, String[]> recipes = new HashMap<>();
            ClassLoader loader = Brews.class.getClassLoader();
            try {
                URL probe = loader.getResource(FOLDER + "potion_awkward_golden_carrot.json");
                if (probe == null) return recipes;
                List<String> names = new ArrayList<>();
                URLConnection connection = probe.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    jar.setUseCaches(false);
                    try (JarFile file = jar.getJarFile()) {
                        file.stream().map(JarEntry::getName).filter(n -> n.startsWith(FOLDER) && n.endsWith(".json")).forEach(names::add);
                    }
                } else {
                    for (File f : Objects.requireNonNull(new File(probe.toURI()).getParentFile().listFiles())) names.add(FOLDER + f.getName());
                }
                for (String name : names) {
                    try (InputStream in = loader.getResourceAsStream(name)) {
                        Map<String, Object> recipe = new Yaml().load(in);
                        String[] from = bottle(recipe.get("base")), to = bottle(recipe.get("result"));
                        Object reagents = recipe.get("reagent");
                        for (Object r : reagents instanceof List<?> l ? l : List.of(reagents)) recipes.put(new Key(from[0], from[1], id(r)), to);
                    }
                }
            } catch (Exception e) {
                java.util.logging.Logger.getLogger("Server").warning("Could not read the brewing recipes: " + e);
            }
            return recipes;
        }

        private static String id(Object text) { return String.valueOf(text).replace("minecraft:", ""); }

        private static String[] bottle(Object element) {
            if (element instanceof Map<?, ?> m) return new String[] {id(m.get("item")), m.get("potion") == null ? null : id(m.get("potion"))};
            return new String[] {id(element), null};
        }

        /** Ticks a fuel burns; 0 for what is no fuel. */
        static int burns(Material fuel) {
            // Only these fuels burn here, while the game burns many more, such as wooden tools and
            // dried kelp blocks.
            String n = fuel.name();
            if (fuel == Material.COAL || fuel == Material.CHARCOAL) return 1600;
            if (fuel == Material.COAL_BLOCK) return 16000;
            if (fuel == Material.LAVA_BUCKET) return 20000;
            if (fuel == Material.BLAZE_ROD) return 2400;
            if (n.endsWith("_LOG") || n.endsWith("_PLANKS") || n.endsWith("_WOOD")) return 300;
            if (fuel == Material.STICK) return 100;
            return 0;
        }
    }
}
