// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.dialog.Dialog;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A simulated player: what the console types for them is what they do; what they are sent is printed. */
final class Human implements Player {
    private final Host host;
    private final String name;
    private final UUID uuid;
    volatile String locale;
    volatile boolean online = true;
    private volatile Location location;
    private final Inv.Player inventory = new Inv.Player(this);
    private final Inv enderChest = new Inv(this, 27, "Ender Chest", null);
    private final Inv crafting = new Inv(this, 5, "Crafting", null);
    private volatile InventoryView view;
    private volatile GameMode mode = GameMode.SURVIVAL;
    private volatile double health = 20;
    private volatile int food = 20, level, fireTicks;
    private volatile float saturation = 5, exp;
    private volatile Location compass;
    volatile EntityDamageEvent lastDamage;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    /** The player's statistics by name, with the item or mob where one has them ("DEATHS", "MINE_BLOCK:STONE"). */
    final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    /** The criteria the player was awarded, by advancement. */
    final Map<NamespacedKey, Set<String>> awarded = new ConcurrentHashMap<>();
    private final Host.Metadata metadata = new Host.Metadata();
    private final java.util.concurrent.atomic.AtomicInteger shownBlocks = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger shownParticles = new java.util.concurrent.atomic.AtomicInteger();
    private final Spigot spigot = new Spigot() {
        @Override public void sendMessage(BaseComponent... components) { say(Show.plain(components)); }
        @Override public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) bar(Show.plain(components));
            else say(Show.plain(components));
        }
    };

    Human(Host host, String name, UUID uuid, String locale, Location at) {
        this.host = host;
        this.name = name;
        this.uuid = uuid;
        this.locale = locale;
        this.location = at;
        this.compass = at.getWorld().getSpawnLocation();
        this.view = new Inv.View(crafting, inventory, this, "Crafting");
    }

    /** What the player is sent while online; a player who left gets nothing, as on a server. */
    private void say(String text) {
        if (online) host.print(name, text);
    }

    private void bar(String text) {
        if (online && !text.isEmpty()) host.print(name + " action bar", text);
    }

    // ---- what the player is sent ----

    @Override public void sendMessage(String message) { say(Show.plain(message)); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendMessage(Component message) { say(Show.plain(message)); }
    @Override public void sendActionBar(Component message) { bar(Show.plain(message)); }
    @Override public void showTitle(Title title) { host.print(name + " title", Show.plain(title.title()) + " / " + Show.plain(title.subtitle())); }
    @Override public void openBook(net.kyori.adventure.inventory.Book book) { Show.book(book).forEach(this::say); }
    @Override public void openBook(ItemStack book) { Show.book(book).forEach(this::say); }
    @Override public void showDialog(DialogLike dialog) {
        if (dialog instanceof io.papermc.paper.dialog.Dialog paper) Show.dialog(paper).forEach(this::say);
        else say("dialog " + dialog);
    }
    @Override public void showDialog(Dialog dialog) { Show.dialog(dialog).forEach(this::say); }
    @Override public void closeDialog() { say("(dialog closed)"); }
    @Override public void clearDialog() { say("(dialog closed)"); }
    /** Block changes shown to the player alone (previews) are counted and printed once a tick. */
    @Override public void sendBlockChange(Location at, org.bukkit.block.data.BlockData data) {
        if (shownBlocks.getAndIncrement() == 0)
            host.ticks.runTask(null, () -> say("(sees " + shownBlocks.getAndSet(0) + " block change(s) only they see, e.g. " + data.getAsString()
                + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + ")"));
    }
    /**
     * Nothing is played or printed here, unlike a server, which sends the sound to the player's
     * client.
     */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) {}
    /** Particles shown to the player are counted and printed at most once a second, with the first of them. */
    @Override public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data, boolean force) {
        if (shownParticles.getAndAdd(Math.max(count, 1)) == 0)
            host.ticks.runTaskLater(null, () -> say("(sees " + shownParticles.getAndSet(0) + " particle(s) in a second, e.g. " + particle
                + String.format(" at %.1f %.1f %.1f)", at.getX(), at.getY(), at.getZ())), 20);
    }
    @Override public Spigot spigot() { return spigot; }

    // ---- who the player is ----

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Server getServer() { return host; }
    @Override public boolean isOp() { return host.isOp(uuid); }
    @Override public void setOp(boolean op) { host.setOp(uuid, op); }
    @Override public boolean hasPermission(String node) { return host.permitted(node, isOp(), permissions, true); }
    @Override public boolean isPermissionSet(String node) { return host.permitted(node, isOp(), permissions, false); }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public String getLocale() { return locale; }
    /**
     * Always a loopback address whose port is 25565 plus a number under 1000 taken from the UUID's
     * hash, unlike a real server, which gives the remote address of the player's connection.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress("127.0.0.1", 25565 + Math.abs(uuid.hashCode() % 1000)); }
    @Override public boolean performCommand(String command) { return host.dispatch(this, command); }
    /** A line starting with / runs as a command, as the client sends it. */
    @Override public void chat(String message) {
        if (message.startsWith("/")) host.typed(this, message.substring(1));
        else host.chat(this, message);
    }
    @Override public EntityType getType() { return EntityType.PLAYER; }

    // ---- where the player is ----

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always succeeds and only moves the stored location, unlike Bukkit, which fires a teleport
     * event that plugins can cancel.
     */
    @Override public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    @Override public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        var dir = eye.getDirection();
        // Samples points every 0.05 blocks along the look direction instead of tracing block
        // shapes exactly, so a thin corner can be missed, and liquids are passed through.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = getWorld().getBlockAt(eye.clone().add(dir.getX() * d, dir.getY() * d, dir.getZ() * d));
            if (!block.getType().isAir() && !block.isLiquid()) return block;
        }
        return null;
    }
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        near.remove(this);
        return near;
    }
    @Override public Location getCompassTarget() { return compass.clone(); }
    @Override public void setCompassTarget(Location target) { compass = target.clone(); }

    // ---- the player's body ----

    @Override public double getHealth() { return health; }
    @Override public void setHealth(double health) {
        // The cap is fixed at 20 here, unlike Bukkit, which checks against the player's max health
        // attribute.
        if (health < 0 || health > 20) throw new IllegalArgumentException("health " + health + " is not between 0 and 20");
        this.health = health;
    }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int level) { food = level; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float saturation) { this.saturation = saturation; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    @Override public boolean isValid() { return online && health > 0; }
    @Override public boolean isDead() { return health <= 0; }
    @Override public void remove() {}
    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode mode) { this.mode = mode; }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    /**
     * Effects stay until removed, unlike a server, where they run out after their duration; the
     * method always returns true.
     */
    @Override public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute gets an instance with a fixed base and no modifiers, so getValue equals
        // the base, unlike Bukkit, where modifiers change the value and an attribute the entity
        // lacks gives null.
        double base = switch (attribute) {
            case MAX_HEALTH -> 20;
            case MOVEMENT_SPEED -> 0.1;
            case ATTACK_DAMAGE, ATTACK_SPEED, SCALE, BLOCK_BREAK_SPEED -> 1;
            case BLOCK_INTERACTION_RANGE -> 4.5;
            case ENTITY_INTERACTION_RANGE -> 3;
            case GRAVITY -> 0.08;
            case STEP_HEIGHT -> 0.6;
            case SAFE_FALL_DISTANCE -> 3;
            case JUMP_STRENGTH -> 0.42;
            case SNEAKING_SPEED -> 0.3;
            default -> 0;
        };
        return new AttributeInstance() {
            @Override public Attribute getAttribute() { return attribute; }
            @Override public double getBaseValue() { return base; }
            @Override public double getValue() { return base; }
        };
    }
    @Override public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic.name(), 0); }
    @Override public int getStatistic(Statistic statistic, Material material) { return statistics.getOrDefault(statistic + ":" + material, 0); }
    @Override public int getStatistic(Statistic statistic, EntityType entity) { return statistics.getOrDefault(statistic + ":" + entity, 0); }
    @Override public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        Set<String> got = Set.copyOf(awarded.getOrDefault(advancement.getKey(), Set.of()));
        return new AdvancementProgress() {
            @Override public Advancement getAdvancement() { return advancement; }
            @Override public boolean isDone() { return got.containsAll(advancement.getCriteria()); }
            @Override public Collection<String> getAwardedCriteria() { return got; }
            @Override public Collection<String> getRemainingCriteria() { return advancement.getCriteria().stream().filter(c -> !got.contains(c)).toList(); }
            // Null even for criteria that were awarded, unlike Bukkit, which gives the time each
            // awarded criterion was granted.
            @Override public java.util.Date getDateAwarded(String criterion) { return null; }
        };
    }

    // ---- inventories ----

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { return view; }
    /**
     * No inventory open or close events are fired, so nothing can cancel the opening, unlike on a
     * server.
     */
    @Override public InventoryView openInventory(Inventory inventory) {
        close(false);
        String title = inventory instanceof Inv inv ? inv.title : "";
        Inv.View opened = new Inv.View(inventory, this.inventory, this, title);
        view = opened;
        if (inventory instanceof Inv inv) inv.viewers.add(this);
        Show.menu(title, inventory).forEach(this::say);
        return opened;
    }
    @Override public void closeInventory() { close(true); }

    private void close(boolean told) {
        InventoryView open = view;
        if (open.getTopInventory() == crafting) return;
        if (open.getTopInventory() instanceof Inv inv) inv.viewers.remove(this);
        view = new Inv.View(crafting, inventory, this, "Crafting");
        if (told) say("(menu closed)");
    }

    // ---- metadata ----

    @Override public List<MetadataValue> getMetadata(String key) { return metadata.getMetadata(key); }
    @Override public boolean hasMetadata(String key) { return metadata.hasMetadata(key); }
    @Override public void setMetadata(String key, MetadataValue value) { metadata.setMetadata(key, value); }
    @Override public void removeMetadata(String key, Plugin owner) { metadata.removeMetadata(key, owner); }

    @Override public String toString() { return "Player{" + name + "}"; }

    /** The items the player holds, as "TYPE xN" in slot order, for the console's "inv" line. */
    String contents() {
        Map<Integer, String> items = new HashMap<>();
        ItemStack[] all = inventory.getContents();
        for (int i = 0; i < all.length; i++) if (all[i] != null) items.put(i, Show.item(all[i]));
        return items.isEmpty() ? "(empty)" : items.toString();
    }
}
