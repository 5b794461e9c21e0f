// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;

/**
 * Starts the stand-in server: {@code --plugins DIR} (default plugins), {@code --spigot} to hide Paper's classes from
 * plugins, {@code --with PlaceholderAPI,Plan,GriefPrevention,WorldAPI} to enable those stand-in plugins (see
 * {@link Integrations}). The working folder holds the server's own files (ops.txt). Console lines come from stdin, a
 * terminal, a file or a pipe; the end of the input stops the server. Type {@code help} for the lines.
 */
public final class Main {
    private static final Pattern SAYS = Pattern.compile("^(\\w{1,16}): ?(.*)$");
    private static final String HELP = """
        join NAME [LOCALE]         a player joins (LOCALE such as de_de is sent after the join)
        NAME: /COMMAND ARGS        the player types a command
        NAME: TEXT                 the player chats
        NAME: /msg TO TEXT         a private message only TO sees (also when the plugin writes it for NAME)
        NAME: /ask tool build {"action":"preview","schematic":"FILE"}
                                   previews FILE of the gateway's schematics folder (run/schematics/hut.schem)
        /COMMAND ARGS              the console runs a command
        tab NAME|console /LINE     prints the completions of a partly typed line
        click NAME SLOT [shift]    the player clicks a slot of their open menu
        op NAME | deop NAME        makes the player an operator or not
        give NAME ITEM [COUNT]     the player picks up items
        setblock X Y Z BLOCK       sets a block (e.g. BREWING_STAND, CHEST, OAK_SIGN)
        block X Y Z                prints a block and what it holds
        use NAME X Y Z             the player right-clicks the block (a container opens); hit: left-clicks it
        inv NAME                   prints what the player holds
        tp NAME X Y Z [YAW PITCH]  moves the player (yaw 0 looks south, pitch 90 down)
        locale NAME LOCALE         the player's client changes language
        kill NAME                  the player dies and comes back at spawn
        stat NAME STATISTIC [ITEM|MOB] VALUE
                                   sets a statistic (e.g. JUMP 12, MINE_BLOCK STONE 3); kill and give count too
        award NAME ADVANCEMENT     grants an advancement (story/root, story/mine_stone, story/smelt_iron,
                                   story/mine_diamond, story/enter_the_nether)
        spawn villager X Y Z PROFESSION [LEVEL]
                                   a villager with its profession's trades (e.g. librarian; level 1 to 5)
        put X Y Z ITEM COUNT       puts items into the container there
        structure TYPE X Z         places a structure (e.g. VILLAGE_PLAINS) for locate_structure
        biome X Z BIOME            makes the chunk around X Z that biome (plains elsewhere)
        wait TICKS                 waits (20 ticks a second) before the next line
        papi NAME TEXT             prints TEXT with PlaceholderAPI's placeholders set for the player (--with PlaceholderAPI)
        plan NAME|server           prints the values of Plan's extensions for the player or the server (--with Plan)
        claim OWNER X1 Z1 X2 Z2    gives OWNER a GriefPrevention claim there, at every height (--with GriefPrevention)
        worldapi PATH [private]    prints the answer of the WorldAPI resource at PATH, e.g. stats (--with WorldAPI)
        quit NAME                  the player leaves
        stop                       stops the server (as does the end of the input)""";

    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8));
        logging();
        List<String> list = Arrays.asList(args);
        int at = list.indexOf("--plugins");
        File plugins = new File(at >= 0 && at + 1 < args.length ? args[at + 1] : "plugins");
        boolean spigot = list.contains("--spigot");
        int with = list.indexOf("--with");
        Logger.getLogger("Server").info("Starting the stand-in server (" + (spigot ? "Spigot" : "Paper") + " API) with plugins from " + plugins.getAbsolutePath());
        Host host = new Host(plugins, spigot);
        host.loadPlugins(with >= 0 && with + 1 < args.length ? args[with + 1].split(",") : new String[0]);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.stripLeading();
            if (!line.startsWith("tab ")) line = line.stripTrailing();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) host.print(">", line);
            try {
                if (!run(host, line)) break;
            } catch (Exception e) {
                host.print("server", e instanceof IllegalArgumentException || e instanceof IndexOutOfBoundsException
                    ? "can't: " + e.getMessage() + " (type help)" : "error: " + e);
            }
        }
        host.shutdown();
        System.exit(0);
    }

    /** Runs one console line; false when it stops the server. */
    public static boolean run(Host host, String line) throws Exception {
        Matcher says = SAYS.matcher(line);
        if (says.matches() && !line.startsWith("/")) {
            Human player = online(host, says.group(1));
            String text = says.group(2);
            if (text.startsWith("/")) host.ticks.call(() -> { host.typed(player, text.substring(1)); return null; });
            else host.chat(player, text);
            return true;
        }
        if (line.startsWith("/")) {
            host.ticks.call(() -> host.dispatch(host.console, line.substring(1)));
            return true;
        }
        String[] w = line.split("\\s+");
        switch (w[0].toLowerCase()) {
            case "join" -> host.join(w[1], w.length > 2 ? w[2] : null);
            case "quit" -> {
                Human player = online(host, w[1]);
                host.ticks.call(() -> { host.quit(player); return null; });
            }
            case "tab" -> {
                if (!line.contains("/")) throw new IllegalArgumentException("tab needs a line starting with /");
                String typed = line.substring(line.indexOf('/') + 1);
                boolean console = w[1].equalsIgnoreCase("console");
                Human player = console ? null : online(host, w[1]);
                List<String> found = host.ticks.call(() -> host.complete(console ? host.console : player, typed));
                host.print(console ? "console" : player.getName(), "tab: " + (found.isEmpty() ? "(none)" : String.join(", ", found)));
            }
            case "click" -> {
                Human player = online(host, w[1]);
                int slot = Integer.parseInt(w[2]);
                boolean shift = w.length > 3 && w[3].equalsIgnoreCase("shift");
                host.ticks.call(() -> { host.click(player, slot, shift); return null; });
            }
            case "op", "deop" -> {
                boolean op = w[0].equalsIgnoreCase("op");
                Human player = host.player(w[1]);
                host.ticks.call(() -> { host.setOp(player != null ? player.getUniqueId() : Host.offlineId(w[1]), op); return null; });
                host.print("server", "Made " + w[1] + (op ? " a server operator" : " no longer a server operator"));
            }
            case "give" -> {
                Human player = online(host, w[1]);
                Material type = material(w[2]);
                int count = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                host.ticks.call(() -> { host.give(player, type, count); return null; });
            }
            case "setblock" -> {
                int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
                Material type = material(w[4]);
                host.ticks.call(() -> { host.world.set(x, y, z, type, null); return null; });
                host.print("server", "set " + type + " at " + x + " " + y + " " + z);
            }
            case "block" -> {
                int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
                String shown = host.ticks.call(() -> {
                    Block block = host.world.getBlockAt(x, y, z);
                    StringBuilder out = new StringBuilder(block.getBlockData().getAsString());
                    if (block.getState() instanceof Container c) {
                        var items = c.getInventory().getContents();
                        for (int i = 0; i < items.length; i++) if (items[i] != null) out.append("\n  ").append(i).append(": ").append(Show.item(items[i]));
                        if (c instanceof org.bukkit.block.BrewingStand s) out.append("\n  brewing ").append(s.getBrewingTime()).append(" ticks left, fuel ").append(s.getFuelLevel());
                    }
                    return out.toString();
                });
                host.print("server", shown);
            }
            case "use", "hit" -> {
                Human player = online(host, w[1]);
                int x = Integer.parseInt(w[2]), y = Integer.parseInt(w[3]), z = Integer.parseInt(w[4]);
                host.ticks.call(() -> { host.use(player, host.world.getBlockAt(x, y, z), w[0].equalsIgnoreCase("hit")); return null; });
            }
            case "inv" -> {
                Human player = online(host, w[1]);
                host.print("server", player.getName() + " holds " + host.ticks.call(player::contents));
            }
            case "tp" -> {
                Human player = online(host, w[1]);
                var to = new org.bukkit.Location(host.world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                    w.length > 5 ? Float.parseFloat(w[5]) : 0f, w.length > 6 ? Float.parseFloat(w[6]) : 0f);
                host.ticks.call(() -> {
                    player.teleport(to);
                    host.sendChunks(player);
                    return null;
                });
                host.print("server", "teleported " + player.getName() + " to " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "locale" -> {
                Human player = online(host, w[1]);
                host.ticks.call(() -> { host.changeLocale(player, w[2]); return null; });
            }
            case "kill" -> {
                Human player = online(host, w[1]);
                host.ticks.call(() -> { host.kill(player); return null; });
            }
            case "stat" -> {
                Human player = online(host, w[1]);
                Statistic stat = Statistic.valueOf(w[2].toUpperCase(Locale.ROOT));
                String key = switch (stat.getType()) {
                    case UNTYPED -> stat.name();
                    case ENTITY -> stat + ":" + EntityType.valueOf(w[3].toUpperCase(Locale.ROOT));
                    default -> stat + ":" + material(w[3]);
                };
                int value = Integer.parseInt(w[w.length - 1]);
                player.statistics.put(key, value);
                host.print("server", "set " + key.toLowerCase(Locale.ROOT) + " of " + player.getName() + " to " + value);
            }
            case "award" -> {
                Human player = online(host, w[1]);
                Advancement advancement = host.getAdvancement(NamespacedKey.fromString(w[2].toLowerCase(Locale.ROOT)));
                if (advancement == null) throw new IllegalArgumentException("no such advancement: " + w[2]);
                host.ticks.call(() -> { host.award(player, advancement); return null; });
            }
            case "spawn" -> {
                if (!w[1].equalsIgnoreCase("villager")) throw new IllegalArgumentException("only a villager can be spawned");
                var at = new org.bukkit.Location(host.world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                Villager.Profession profession = Villager.Profession.valueOf(w[5].toUpperCase(Locale.ROOT));
                int level = w.length > 6 ? Integer.parseInt(w[6]) : 1;
                Villager villager = host.ticks.call(() -> Trades.spawn(host.world, at, profession, level));
                host.print("server", "spawned a " + profession.getKey().getKey() + " villager (level " + level + ", " + villager.getRecipes().size()
                    + " trade(s)) at " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "put" -> {
                int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
                ItemStack items = new ItemStack(material(w[4]), Integer.parseInt(w[5]));
                String shown = host.ticks.call(() -> {
                    if (!(host.world.getBlockAt(x, y, z).getState() instanceof Container c)) throw new IllegalArgumentException("no container at " + x + " " + y + " " + z);
                    int left = c.getInventory().addItem(items.clone()).values().stream().mapToInt(ItemStack::getAmount).sum();
                    items.setAmount(items.getAmount() - left);
                    return "put " + Show.item(items) + " into the " + c.getType() + " at " + x + " " + y + " " + z + (left > 0 ? "; " + left + " did not fit" : "");
                });
                host.print("server", shown);
            }
            case "structure" -> {
                Structure structure = Structure.valueOf(w[1].toUpperCase(Locale.ROOT));
                int x = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
                host.world.place(structure, x, z);
                host.print("server", "placed " + structure.getKey().getKey() + " at " + x + " " + z);
            }
            case "biome" -> {
                int x = Integer.parseInt(w[1]), z = Integer.parseInt(w[2]);
                Biome biome = Biome.valueOf(w[3].toUpperCase(Locale.ROOT));
                host.world.setBiome(x, z, biome);
                int bx = x >> 4 << 4, bz = z >> 4 << 4;
                host.print("server", "x " + bx + " to " + (bx + 15) + ", z " + bz + " to " + (bz + 15) + " is now " + biome.getKey().getKey());
            }
            case "wait" -> host.ticks.await(Long.parseLong(w[1]));
            case "papi" -> host.print("server", Integrations.papi(host, w[1], line.split("\\s+", 3)[2]));
            case "plan" -> host.print("server", Integrations.plan(host, w[1]));
            case "claim" -> host.print("server", Integrations.claim(host, w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])));
            case "worldapi" -> host.print("server", Integrations.worldapi(host, w[1], w.length > 2 && w[2].equalsIgnoreCase("private")));
            case "stop" -> { return false; }
            case "help" -> host.print("server", HELP);
            default -> host.print("server", "unknown line; type help");
        }
        return true;
    }

    private static Human online(Host host, String name) {
        Human player = host.player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static Material material(String name) {
        Material type = Material.matchMaterial(name);
        if (type == null) throw new IllegalArgumentException("no such item or block: " + name);
        return type;
    }

    /** Log lines as the server prints them: "[INFO] [Allay] message", with the stack trace of an error. */
    private static void logging() {
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        // Lines here carry only the level, the logger name and the message, while a real server's
        // console lines begin with the time.
        root.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String who = r.getLoggerName() == null || r.getLoggerName().isEmpty() || r.getLoggerName().equals("Server") ? "" : "[" + r.getLoggerName() + "] ";
                StringBuilder text = new StringBuilder("[" + r.getLevel() + "] " + who + (r.getParameters() == null ? r.getMessage()
                    : java.text.MessageFormat.format(r.getMessage(), r.getParameters())));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                synchronized (System.out) {
                    System.out.println(text);
                }
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() {}
        });
    }
}
