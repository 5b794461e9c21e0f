// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.datapack.DatapackManager;
import io.papermc.paper.datapack.DatapackSource;
import io.papermc.paper.event.packet.PlayerChunkLoadEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.packs.DataPack;
import org.bukkit.packs.DataPackManager;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: one flat world, the players the console makes, the plugins loaded from a folder, their listeners,
 * commands and permissions. Public, as plugins reach {@link #getCommandMap()} by reflection.
 */
public final class Host implements Server, PluginManager, UnsafeValues, ItemFactory, DatapackManager, DataPackManager {
    private static final Logger LOG = Logger.getLogger("Server");

    private final boolean spigot;
    private final File pluginsFolder;
    final Ticks ticks;
    final FlatWorld world;
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final Map<UUID, Human> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final File opsFile = new File("ops.txt");
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Recipe> recipes = new ArrayList<>();
    final Console console = new Console();

    /** A listener's method for one event type. */
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    /**
     * A server over the plugins folder; with spigot set, plugins can't see Paper's classes. The main thread starts
     * ticking at once.
     */
    public Host(File pluginsFolder, boolean spigot) {
        this.pluginsFolder = pluginsFolder;
        this.spigot = spigot;
        this.world = new FlatWorld(this, "world");
        this.ticks = new Ticks(world::tick);
        Bukkit.setServer(this);
        recipes();
        vanillaCommands();
        try {
            if (opsFile.isFile()) for (String line : Files.readAllLines(opsFile.toPath())) if (!line.isBlank()) ops.add(UUID.fromString(line.strip()));
        } catch (IOException | IllegalArgumentException e) {
            LOG.warning("Could not read " + opsFile + ": " + e);
        }
    }

    // ---- output ----

    /** Prints each line of the text, prefixed with who got it. */
    void print(String who, String text) {
        synchronized (System.out) {
            for (String line : text.split("\n", -1)) System.out.println("[" + who + "] " + line);
            System.out.flush();
        }
    }

    /** Sends a line to every player online. */
    private void broadcast(String text) {
        for (Human p : players()) p.sendMessage(text);
    }

    // ---- plugins ----

    /**
     * Loads the stand-in plugins named (see {@link Integrations}) and every jar in the plugins folder, each after those
     * it depends or soft-depends on, and enables them in that order, on the main thread.
     */
    public void loadPlugins(String... with) throws Exception {
        ticks.call(() -> {
            loadAll(with);
            return null;
        });
    }

    private void loadAll(String... with) throws Exception {
        File bstats = new File(pluginsFolder, "bStats/config.yml");
        if (!bstats.isFile()) {
            Files.createDirectories(bstats.getParentFile().toPath());
            Files.writeString(bstats.toPath(), "# Written by the stand-in server: no metrics are sent.\nenabled: false\n");
        }
        for (String name : with) {
            try {
                JavaPlugin plugin = Integrations.plugin(name);
                plugin.init(this, new PluginDescriptionFile(name, "1.0 (stand-in)", plugin.getClass().getName(), null, null), new File(pluginsFolder, name),
                    new URLClassLoader(new URL[0], Host.class.getClassLoader()));
                plugins.add(plugin);
            } catch (IllegalArgumentException e) {
                LOG.severe("Could not load " + e.getMessage());
            }
        }
        File[] jars = pluginsFolder.listFiles((dir, n) -> n.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        Arrays.sort(jars);
        Map<File, Map<String, Object>> ymls = new LinkedHashMap<>();
        for (File jar : jars) {
            try {
                ymls.put(jar, yml(jar));
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        // The first in file-name order whose (soft) dependencies are loaded or not there at all; in a cycle, the first.
        while (!ymls.isEmpty()) {
            // The order is built from depend and softdepend alone; loadbefore is never read,
            // unlike Bukkit, which also lets a plugin ask to load ahead of the plugins that key
            // names.
            var next = ymls.entrySet().stream().filter(e -> after(e.getValue()).stream().allMatch(d -> getPlugin(d) != null
                || ymls.values().stream().noneMatch(y -> d.equals(String.valueOf(y.get("name")))))).findFirst().orElse(ymls.entrySet().iterator().next());
            ymls.remove(next.getKey());
            try {
                List<String> missing = names(next.getValue().get("depend")).stream().filter(d -> getPlugin(d) == null).toList();
                if (!missing.isEmpty()) throw new IllegalStateException("Unknown dependency " + String.join(", ", missing));
                load(next.getKey(), next.getValue());
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Could not load " + next.getKey(), e);
            }
        }
        // Every loaded plugin is enabled here in one pass and ServerLoadEvent follows. The
        // plugin.yml load key (STARTUP or POSTWORLD) is ignored, unlike Bukkit, where it decides
        // whether a plugin is enabled before or after the worlds load.
        plugins.forEach(this::enable);
        callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
        LOG.info("Done: " + plugins.size() + " plugin(s); type \"help\" for the console's lines");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> yml(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            var entry = file.getJarEntry("plugin.yml");
            if (entry == null) throw new IllegalArgumentException("no plugin.yml");
            try (InputStream in = file.getInputStream(entry)) {
                return new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private static List<String> names(Object list) { return list instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(); }

    /** The plugins a plugin.yml says to load first: depend, then softdepend. */
    private static List<String> after(Map<String, Object> yml) {
        List<String> all = new ArrayList<>(names(yml.get("depend")));
        all.addAll(names(yml.get("softdepend")));
        return all;
    }

    @SuppressWarnings("unchecked")
    private void load(File jar, Map<String, Object> yml) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
            String.valueOf(yml.get("main")), (String) yml.get("description"), names(yml.get("softdepend")));
        // Classes the jar and the server lack are looked for in the plugins it (soft-)depends on.
        List<ClassLoader> depends = after(yml).stream().map(this::getPlugin).filter(p -> p != null).map(p -> p.getClass().getClassLoader()).toList();
        ClassLoader loader = new PluginLoader(jar.toURI().toURL(), Host.class.getClassLoader(), depends, spigot);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
        Object commands = yml.get("commands");
        if (commands instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Map<String, Object> c = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                PluginCommand command = new PluginCommand(String.valueOf(e.getKey()), plugin);
                if (c.get("description") != null) command.setDescription(String.valueOf(c.get("description")));
                if (c.get("usage") != null) command.setUsage(String.valueOf(c.get("usage")));
                if (c.get("permission") != null) command.setPermission(String.valueOf(c.get("permission")));
                Object aliases = c.get("aliases");
                if (aliases instanceof List<?> a) command.setAliases(a.stream().map(String::valueOf).toList());
                else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
                commandMap.register(description.getName(), command);
            }
        }
        Object perms = yml.get("permissions");
        if (perms instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Map<String, Object> p = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                Permission permission = new Permission(String.valueOf(e.getKey()), defaultOf(p.get("default")));
                if (p.get("description") != null) permission.setDescription(String.valueOf(p.get("description")));
                permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
            }
        }
        plugins.add(plugin);
        LOG.info("Loaded " + description.getFullName());
    }

    private static PermissionDefault defaultOf(Object value) {
        String v = String.valueOf(value).toLowerCase(Locale.ROOT).replace('_', ' ');
        return switch (v) {
            case "true" -> PermissionDefault.TRUE;
            case "false" -> PermissionDefault.FALSE;
            case "not op", "!op", "notop" -> PermissionDefault.NOT_OP;
            default -> PermissionDefault.OP;
        };
    }

    private void enable(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error while enabling " + plugin + " (Is it up to date?)", e);
            disable(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    private void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            LOG.info("Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error while disabling " + plugin, e);
            }
            callEvent(new PluginDisableEvent(plugin));
        }
        ticks.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Disables the plugins (the last enabled first), then lets the players go and stops ticking. */
    public void shutdown() {
        try {
            ticks.call(() -> {
                List<JavaPlugin> reversed = new ArrayList<>(plugins);
                Collections.reverse(reversed);
                reversed.forEach(this::disable);
                for (Human p : players()) p.online = false;
                online.clear();
                return null;
            });
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error while stopping", e);
        }
        ticks.stop();
        LOG.info("Stopped");
    }

    /** A plugin's own class loader, which also finds the classes of the plugins it depends on; for a Spigot run it hides Paper's classes. */
    private static final class PluginLoader extends URLClassLoader {
        private final List<ClassLoader> depends;
        private final boolean hidePaper;

        PluginLoader(URL jar, ClassLoader parent, List<ClassLoader> depends, boolean hidePaper) {
            super(new URL[] {jar}, parent);
            this.depends = depends;
            this.hidePaper = hidePaper;
        }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (hidePaper && name.startsWith("io.papermc.")) throw new ClassNotFoundException(name);
            return super.loadClass(name, resolve);
        }

        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (ClassLoader d : depends) {
                    try {
                        return d.loadClass(name);
                    } catch (ClassNotFoundException ignored) {
                        // not in this one either
                    }
                }
                throw e;
            }
        }
    }

    // ---- commands ----

    /** The command map plugins reach by reflection. */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    /** Runs a command line (without its slash) as the sender, telling them what went wrong as a server does. */
    boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = commandMap.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown or incomplete command: /" + line);
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (!command.testPermissionSilent(sender)) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        try {
            if (!command.execute(sender, label, args) && !command.getUsage().isEmpty())
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '/" + line + "' in " + command, e);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** A line a player typed: the preprocess event, then the command. */
    void typed(Human player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        callEvent(event);
        if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
    }

    /** The completions of a partly typed line, as the client asks for them. */
    List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            return commandMap.getKnownCommands().keySet().stream().filter(k -> !k.contains(":") && k.startsWith(parts[0].toLowerCase(Locale.ROOT)))
                .sorted().toList();
        }
        Command command = commandMap.getCommand(parts[0]);
        if (!(command instanceof PluginCommand pc) || !command.testPermissionSilent(sender)) return List.of();
        List<String> found = pc.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return found == null ? List.of() : found;
    }

    /** A few of the game's own commands, so commands an answer suggests can run: say, give, time, msg (every player's). */
    private void vanillaCommands() {
        commandMap.register("minecraft", vanilla("say", "/say <message>", (sender, args) -> {
            if (args.length == 0) return false;
            broadcast("[" + sender.getName() + "] " + String.join(" ", args));
            return true;
        }));
        commandMap.register("minecraft", vanilla("give", "/give <player> <item> [count]", (sender, args) -> {
            if (args.length < 2) return false;
            Human target = player(args[0]);
            Material type = Material.matchMaterial(args[1]);
            if (target == null || type == null || !type.isItem()) return false;
            give(target, type, args.length > 2 ? Integer.parseInt(args[2]) : 1);
            sender.sendMessage("Gave " + (args.length > 2 ? args[2] : "1") + " [" + type.getKey().getKey() + "] to " + target.getName());
            return true;
        }));
        commandMap.register("minecraft", vanilla("time", "/time set <day|night|ticks>", (sender, args) -> {
            if (args.length < 2 || !args[0].equals("set")) return false;
            world.setTime(switch (args[1]) { case "day" -> 1000; case "noon" -> 6000; case "night" -> 13000; case "midnight" -> 18000; default -> Long.parseLong(args[1]); });
            sender.sendMessage("Set the time to " + world.getTime());
            return true;
        }));
        commandMap.register("minecraft", vanilla("msg", "/msg <player> <message>", (sender, args) -> {
            Human target = args.length < 2 ? null : player(args[0]);
            if (target == null) return false;
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            target.sendMessage(sender.getName() + " whispers to you: " + text);
            sender.sendMessage("You whisper to " + target.getName() + ": " + text);
            return true;
        }));
        addPermission(new Permission("minecraft.command.msg", PermissionDefault.TRUE));
    }

    private interface Run { boolean run(CommandSender sender, String[] args); }

    private static Command vanilla(String name, String usage, Run run) {
        Command command = new Command(name, "A Mojang provided command.", usage, List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) { return run.run(sender, args); }
        };
        command.setPermission("minecraft.command." + name);
        return command;
    }

    // ---- players ----

    List<Human> players() {
        synchronized (online) { return new ArrayList<>(online.values()); }
    }

    /** The online player by name, any case; null when none. */
    Human player(String name) {
        for (Human p : players()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** A player logs in: the pre-login event off the main thread, then the join on it, then their locale if not en_us. */
    void join(String name, String locale) throws Exception {
        if (player(name) != null) {
            print("server", name + " is already online");
            return;
        }
        UUID id = offlineId(name);
        callEvent(new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id));
        ticks.call(() -> {
            Human player = new Human(this, name, id, "en_us", world.getSpawnLocation());
            names.put(id, name);
            online.put(id, player);
            PlayerJoinEvent join = new PlayerJoinEvent(player, "§e" + name + " joined the game");
            callEvent(join);
            if (join.getJoinMessage() != null) print("all", Show.plain(join.getJoinMessage()));
            if (locale != null && !locale.equalsIgnoreCase("en_us")) changeLocale(player, locale);
            sendChunks(player);
            return null;
        });
    }

    /** On Paper, the chunks around the player are sent to them (5 x 5). */
    void sendChunks(Human player) {
        if (spigot) return;
        var at = player.getLocation().getChunk();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) callEvent(new PlayerChunkLoadEvent(world.getChunkAt(at.getX() + dx, at.getZ() + dz), player));
    }

    /** The client tells its language. */
    void changeLocale(Human player, String locale) {
        player.locale = locale.toLowerCase(Locale.ROOT);
        callEvent(new PlayerLocaleChangeEvent(player, player.locale));
    }

    /** A player leaves. */
    void quit(Human player) {
        player.closeInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
        callEvent(quit);
        online.remove(player.getUniqueId());
        player.online = false;
        if (quit.getQuitMessage() != null) print("all", Show.plain(quit.getQuitMessage()));
    }

    /** A player says something: the chat events, then the line to everyone who should see it. */
    void chat(Human player, String message) {
        boolean async = !ticks.onMain();
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(async, player, message, new LinkedHashSet<>(players()));
        callEvent(legacy);
        String text = legacy.getMessage();
        boolean cancelled = legacy.isCancelled();
        Collection<? extends Audience> to = legacy.getRecipients();
        if (!spigot) {
            AsyncChatEvent paper = new AsyncChatEvent(async, player, new LinkedHashSet<>(legacy.getRecipients()), Component.text(text));
            paper.setCancelled(cancelled);
            callEvent(paper);
            cancelled = paper.isCancelled();
            text = Show.plain(paper.message());
            to = paper.viewers();
        }
        if (cancelled) return;
        String line = String.format(legacy.getFormat(), player.getName(), text);
        for (Audience a : to) if (a instanceof Player p) p.sendMessage(line);
    }

    /** Gives items as picking them up: the pickup event, then into the inventory; what does not fit drops. */
    void give(Human player, Material type, int amount) {
        ItemStack stack = new ItemStack(type, amount);
        if (stack.getItemMeta() instanceof PotionMeta meta && !meta.hasBasePotionType()) {
            meta.setBasePotionType(PotionType.WATER);
            stack.setItemMeta(meta);
        }
        Inv trial = new Inv(null, 36, "", null);
        trial.setContents(player.getInventory().getStorageContents());
        int remaining = trial.addItem(stack.clone()).values().stream().mapToInt(ItemStack::getAmount).sum();
        Item item = world.entity(Item.class, player.getLocation(), Map.of("itemStack", stack.clone()));
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item, remaining);
        callEvent(event);
        if (event.isCancelled()) {
            print("server", "the pickup was cancelled");
            return;
        }
        for (ItemStack left : player.getInventory().addItem(stack).values()) world.dropItemNaturally(player.getLocation(), left);
        player.statistics.merge("PICKUP:" + type, amount - remaining, Integer::sum);
        print("server", "gave " + Show.item(stack) + " to " + player.getName());
    }

    /** A player dies of the console's word, and comes back at spawn. */
    void kill(Human player) {
        player.lastDamage = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.KILL, 1000);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : player.getInventory().getContents()) if (i != null) drops.add(i.clone());
        player.setHealth(0);
        player.statistics.merge("DEATHS", 1, Integer::sum);
        PlayerDeathEvent death = new PlayerDeathEvent(player, drops, Math.min(100, player.getLevel() * 7), player.getName() + " was killed");
        callEvent(death);
        if (!death.getKeepInventory()) {
            player.getInventory().clear();
            for (ItemStack drop : death.getDrops()) world.dropItemNaturally(player.getLocation(), drop);
            player.setLevel(0);
            player.setExp(0);
        }
        if (death.getDeathMessage() != null) print("all", Show.plain(death.getDeathMessage()));
        player.setHealth(20);
        player.teleport(world.getSpawnLocation());
    }

    /** The player is awarded every criterion of the advancement: the event, then the line to everyone, as in the game. */
    void award(Human player, Advancement advancement) {
        if (!player.awarded.computeIfAbsent(advancement.getKey(), k -> ConcurrentHashMap.newKeySet()).addAll(advancement.getCriteria())) {
            print("server", player.getName() + " already has " + advancement.getKey());
            return;
        }
        callEvent(new PlayerAdvancementDoneEvent(player, advancement));
        print("all", player.getName() + " has made the advancement [" + advancement.getDisplay().getTitle() + "]");
    }

    /** A player clicks a block with their main hand: the interact event, then a container opens as in the game. */
    void use(Human player, Block block, boolean left) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
            hand.getType().isAir() ? null : hand, block, BlockFace.UP, EquipmentSlot.HAND);
        callEvent(event);
        if (!event.isCancelled() && !left && block.getState() instanceof Container c) player.openInventory(c.getInventory());
    }

    /** A click on a slot of the player's open menu; the menu is shown again if it stays open. */
    void click(Human player, int slot, boolean shift) {
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory().getHolder() == player) {
            print(player.getName(), "(no menu open)");
            return;
        }
        callEvent(new InventoryClickEvent(view, slot, shift));
        if (player.getOpenInventory() == view) Show.menu(view.getTitle(), view.getTopInventory()).forEach(l -> print(player.getName(), l));
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    void setOp(UUID id, boolean op) {
        if (op ? !ops.add(id) : !ops.remove(id)) return;
        try {
            Files.write(opsFile.toPath(), ops.stream().map(UUID::toString).toList());
        } catch (IOException e) {
            LOG.warning("Could not write " + opsFile + ": " + e);
        }
    }

    /**
     * Whether a permissible with these explicit nodes has (has = true) or has set (has = false) the node: an explicit
     * value wins; otherwise the registered node's default for the op status, and for unknown nodes op alone.
     */
    boolean permitted(String node, boolean op, Map<String, Boolean> set, boolean has) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean explicit = set.get(n);
        if (explicit != null) return !has || explicit;
        Permission p = permissions.get(n);
        boolean value = p != null ? p.getDefault().getValue(op) : op;
        return has ? value : p != null && value;
    }

    // ---- events ----

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // A plugin that is not enabled gets an IllegalStateException here, where Bukkit throws its
        // IllegalPluginAccessException, so a catch written for that type will not match.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) methods.addAll(Arrays.asList(c.getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            // Any Event subclass is accepted as a parameter, and callEvent matches by isInstance.
            // A handler for an abstract type such as PlayerEvent therefore hears every subclass
            // here, whereas Bukkit refuses to register a handler for a type with no handler list
            // of its own.
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled()));
        }
    }

    /** Calls the handlers of the event's type, lowest priority first; a failing handler is logged and the rest still run. */
    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() && ticks.onMain())
            throw new IllegalStateException(event.getEventName() + " cannot be triggered asynchronously from primary server thread.");
        if (!event.isAsynchronous() && !ticks.onMain())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin, e.getCause());
            } catch (IllegalAccessException e) {
                LOG.log(Level.SEVERE, "Could not reach " + h.method, e);
            }
        }
    }

    @Override public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }
    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.contains(plugin) && plugin.isEnabled(); }
    @Override public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }
    @Override public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null)
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
    }

    // ---- the server ----

    @Override public String getName() { return "Allay stand-in"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.8)"; }
    @Override public String getBukkitVersion() { return "1.21.8-R0.1-SNAPSHOT"; }
    @Override public String getIp() { return ""; }
    /**
     * The address, port, player limit, online mode, spawn radius, name, versions and data version
     * are fixed here. In Bukkit they come from the running server and its server.properties; there
     * the spawn radius defaults to 16, not 0.
     */
    @Override public int getPort() { return 25565; }
    @Override public String getMotd() { return "A Minecraft Server"; }
    @Override public int getMaxPlayers() { return 20; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Logger getLogger() { return LOG; }
    @Override public UnsafeValues getUnsafe() { return this; }
    @Override public int getDataVersion() { return 4440; }
    @Override public boolean isPrimaryThread() { return ticks.onMain(); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return ticks; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }
    @Override public Player getPlayerExact(String name) { return player(name); }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Human on = online.get(id);
        if (on != null) return on;
        return new OfflinePlayer() {
            @Override public String getName() { return names.get(id); }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOp() { return ops.contains(id); }
            @Override public boolean isOnline() { return online.containsKey(id); }
            @Override public Player getPlayer() { return online.get(id); }
            @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }
            @Override public int hashCode() { return id.hashCode(); }
        };
    }
    @Override public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> set = new LinkedHashSet<>();
        for (UUID id : ops) set.add(getOfflinePlayer(id));
        return set;
    }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public int getSpawnRadius() { return 0; }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new Inv(holder, size, title, null);
    }
    /**
     * The flags are ignored, so the bar keeps none, unlike Bukkit, whose bar stores them for
     * addFlag, removeFlag and hasFlag. Color and style changes only set fields and print nothing.
     */
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return new Bar(title, color, style); }
    /**
     * The iterator walks a copy, so its remove leaves the recipes unchanged, unlike Bukkit, whose
     * recipe iterator removes the recipe from the server.
     */
    @Override public Iterator<Recipe> recipeIterator() { return new ArrayList<>(recipes).iterator(); }
    @Override public List<Recipe> getRecipesFor(ItemStack result) {
        List<Recipe> found = new ArrayList<>();
        for (Recipe r : recipes) if (r.getResult().getType() == result.getType()) found.add(r);
        return found;
    }
    @Override public Advancement getAdvancement(NamespacedKey key) { return Feat.ALL.stream().filter(a -> a.getKey().equals(key)).findFirst().orElse(null); }
    @Override public Iterator<Advancement> advancementIterator() { return Feat.ALL.iterator(); }
    @SuppressWarnings("unchecked")
    @Override public <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> type) {
        List<Tag<T>> tags = new ArrayList<>();
        // Only the Material tags declared as constants on Tag are returned, and only for the
        // blocks and items registries. Any other registry or type gives an empty list, where
        // Bukkit returns that registry's tags.
        if (type != Material.class || !(registry.equals("blocks") || registry.equals("items"))) return tags;
        for (var field : Tag.class.getFields()) {
            try {
                if (field.get(null) instanceof Tag<?> tag) tags.add((Tag<T>) tag);
            } catch (IllegalAccessException ignored) {
                // every field of an interface is public
            }
        }
        return tags;
    }
    @Override public ItemFactory getItemFactory() { return this; }

    /** A block state such as `minecraft:oak_stairs[facing=east]`: its type, and its facing where the type keeps one. */
    @Override public org.bukkit.block.data.BlockData createBlockData(String data) {
        // Only the type and a facing property are taken from the string, and any other property in
        // the brackets is ignored. Bukkit applies every property and rejects unknown ones. An
        // unknown facing word makes BlockFace.valueOf throw an IllegalArgumentException.
        Material type = Material.matchMaterial(data.replaceFirst("\\[.*", ""));
        if (type == null || !type.isBlock()) throw new IllegalArgumentException("no block " + data);
        FlatWorld.Data state = FlatWorld.Data.of(type);
        java.util.regex.Matcher facing = java.util.regex.Pattern.compile("facing=(\\w+)").matcher(data);
        if (facing.find()) {
            BlockFace face = BlockFace.valueOf(facing.group(1).toUpperCase());
            if (state.getFaces().contains(face)) state.setFacing(face);
        }
        return state;
    }

    @Override public ItemMeta getItemMeta(Material type) { return type.isAir() ? null : Meta.of(type); }
    @Override public Color getDefaultLeatherColor() { return Color.fromRGB(0xA06540); }
    @Override public DataPackManager getDataPackManager() { return this; }
    @Override public DatapackManager getDatapackManager() { return this; }
    @Override public Collection<Datapack> getEnabledPacks() { return List.of(new Datapack("vanilla", DatapackSource.BUILT_IN, Component.text("The default data for Minecraft"))); }
    /**
     * Only the single vanilla pack is listed, both here and as enabled for any world, whatever
     * packs the world has.
     */
    @Override public Collection<DataPack> getDataPacks() { return List.of(VANILLA); }
    @Override public Collection<DataPack> getEnabledDataPacks(World world) { return List.of(VANILLA); }
    private static final DataPack VANILLA = new DataPack() {
        @Override public String getTitle() { return "Default"; }
        @Override public String getDescription() { return "The default data for Minecraft"; }
        @Override public Source getSource() { return Source.DEFAULT; }
        @Override public boolean isEnabled() { return true; }
        @Override public NamespacedKey getKey() { return NamespacedKey.minecraft("vanilla"); }
    };
    @Override public PlayerProfile createPlayerProfile(UUID id, String name) {
        // Neither the id nor the name is checked, so both may be null. Bukkit throws an
        // IllegalArgumentException when the id is null and the name is null or blank.
        return new PlayerProfile() {
            private PlayerTextures textures = new PlayerTextures() {
                private URL skin;
                @Override public URL getSkin() { return skin; }
                @Override public void setSkin(URL skin) { this.skin = skin; }
            };
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return name; }
            @Override public PlayerTextures getTextures() { return textures; }
            @Override public void setTextures(PlayerTextures textures) { this.textures = textures; }
        };
    }

    // ---- recipes ----

    /** A handful of the game's recipes: wood, sticks, tables, chests, torches, furnaces and smelting ores. */
    private void recipes() {
        for (String wood : List.of("OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK_OAK", "MANGROVE", "CHERRY", "PALE_OAK")) {
            Material log = Material.valueOf(wood + "_LOG"), planks = Material.valueOf(wood + "_PLANKS");
            recipes.add(new ShapelessRecipe(NamespacedKey.minecraft(planks.getKey().getKey()), new ItemStack(planks, 4)).addIngredient(log));
        }
        RecipeChoice planks = new RecipeChoice.MaterialChoice(Tag.PLANKS);
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("stick"), new ItemStack(Material.STICK, 4)).shape("#", "#").setIngredient('#', planks));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("crafting_table"), new ItemStack(Material.CRAFTING_TABLE)).shape("##", "##").setIngredient('#', planks));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("chest"), new ItemStack(Material.CHEST)).shape("###", "# #", "###").setIngredient('#', planks));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("barrel"), new ItemStack(Material.BARREL)).shape("PSP", "P P", "PSP")
            .setIngredient('P', planks).setIngredient('S', new RecipeChoice.MaterialChoice(Material.OAK_SLAB, Material.SPRUCE_SLAB, Material.BIRCH_SLAB)));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("torch"), new ItemStack(Material.TORCH, 4)).shape("C", "S")
            .setIngredient('C', new RecipeChoice.MaterialChoice(Material.COAL, Material.CHARCOAL)).setIngredient('S', Material.STICK));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("furnace"), new ItemStack(Material.FURNACE)).shape("###", "# #", "###")
            .setIngredient('#', new RecipeChoice.MaterialChoice(Material.COBBLESTONE, Material.COBBLED_DEEPSLATE, Material.BLACKSTONE)));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("brewing_stand"), new ItemStack(Material.BREWING_STAND)).shape(" B ", "###")
            .setIngredient('B', Material.BLAZE_ROD).setIngredient('#', new RecipeChoice.MaterialChoice(Material.COBBLESTONE, Material.COBBLED_DEEPSLATE, Material.BLACKSTONE)));
        recipes.add(new ShapelessRecipe(NamespacedKey.minecraft("blaze_powder"), new ItemStack(Material.BLAZE_POWDER, 2)).addIngredient(Material.BLAZE_ROD));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("glass_bottle"), new ItemStack(Material.GLASS_BOTTLE, 3)).shape("# #", " # ").setIngredient('#', Material.GLASS));
        Map<Material, Material> smelt = Map.of(Material.RAW_IRON, Material.IRON_INGOT, Material.RAW_GOLD, Material.GOLD_INGOT,
            Material.RAW_COPPER, Material.COPPER_INGOT, Material.SAND, Material.GLASS, Material.COBBLESTONE, Material.STONE, Material.OAK_LOG, Material.CHARCOAL);
        smelt.forEach((in, out) -> recipes.add(new FurnaceRecipe(NamespacedKey.minecraft(out.getKey().getKey() + "_from_" + in.getKey().getKey()),
            new ItemStack(out), new RecipeChoice.MaterialChoice(in), 0.1f, 200)));
    }

    /** What a furnace makes of one input item, or null. */
    ItemStack smelted(ItemStack input, Material furnace) {
        for (Recipe r : recipes) if (r instanceof FurnaceRecipe f && f.getInputChoice().test(input)) return f.getResult();
        return null;
    }

    // ---- small parts ----

    /** Metadata kept by key, one value per plugin. */
    static final class Metadata implements Metadatable {
        private final Map<String, List<MetadataValue>> values = new ConcurrentHashMap<>();

        @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(values.getOrDefault(key, List.of())); }
        @Override public boolean hasMetadata(String key) { return !values.getOrDefault(key, List.of()).isEmpty(); }
        @Override public void setMetadata(String key, MetadataValue value) {
            values.compute(key, (k, old) -> {
                List<MetadataValue> list = old == null ? new CopyOnWriteArrayList<>() : old;
                list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
                list.add(value);
                return list;
            });
        }
        @Override public void removeMetadata(String key, Plugin owner) {
            List<MetadataValue> list = values.get(key);
            if (list != null) list.removeIf(v -> v.getOwningPlugin() == owner);
        }
    }

    /** The console as a command sender: an operator with every default permission. */
    final class Console implements CommandSender {
        private final Map<String, Boolean> none = Map.of();
        private final Spigot spigot = components -> print("console", Show.plain(components));

        @Override public String getName() { return "CONSOLE"; }
        @Override public Server getServer() { return Host.this; }
        @Override public void sendMessage(String message) { print("console", Show.plain(message)); }
        @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
        @Override public void sendMessage(Component message) { print("console", Show.plain(message)); }
        @Override public Spigot spigot() { return spigot; }
        @Override public boolean isOp() { return true; }
        @Override public void setOp(boolean op) { throw new UnsupportedOperationException("the console is always an operator"); }
        @Override public boolean hasPermission(String name) { return permitted(name, true, none, true); }
        @Override public boolean isPermissionSet(String name) { return permitted(name, true, none, false); }
    }

    /** A boss bar; each player it shows to gets a line when it is shown, and a tick after its title or percentage changes. */
    private final class Bar implements BossBar {
        private volatile String title;
        private volatile BarColor color;
        private volatile BarStyle style;
        private volatile double progress = 1;
        private volatile boolean visible = true;
        private final List<Player> players = new CopyOnWriteArrayList<>();
        private final java.util.concurrent.atomic.AtomicBoolean changed = new java.util.concurrent.atomic.AtomicBoolean();

        Bar(String title, BarColor color, BarStyle style) { this.title = title; this.color = color; this.style = style; }

        private void show(Player p) {
            if (p.isOnline()) print(p.getName() + " boss bar", Show.plain(title) + " (" + Math.round(progress * 100) + "%)");
        }

        private void changed() {
            if (visible && !players.isEmpty() && !changed.getAndSet(true))
                ticks.runTask(null, () -> {
                    changed.set(false);
                    if (visible) players.forEach(this::show);
                });
        }

        @Override public String getTitle() { return title; }
        @Override public void setTitle(String title) {
            boolean differs = !String.valueOf(title).equals(this.title);
            this.title = title;
            if (differs) changed();
        }
        @Override public BarColor getColor() { return color; }
        @Override public void setColor(BarColor color) { this.color = color; }
        @Override public BarStyle getStyle() { return style; }
        @Override public void setStyle(BarStyle style) { this.style = style; }
        @Override public double getProgress() { return progress; }
        @Override public void setProgress(double progress) {
            if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
            boolean differs = Math.round(progress * 100) != Math.round(this.progress * 100);
            this.progress = progress;
            if (differs) changed();
        }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public void addPlayer(Player player) {
            if (players.contains(player)) return;
            players.add(player);
            if (visible) show(player);
        }
        @Override public void removePlayer(Player player) {
            if (players.remove(player) && player.isOnline()) print(player.getName() + " boss bar", "(removed) " + Show.plain(title));
        }
        @Override public void removeAll() { new ArrayList<>(players).forEach(this::removePlayer); }
        @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
    }
}
