package chat.allay.spigot.tools

import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.CommandCatalog
import chat.allay.core.tools.ToolOutput
import kotlinx.serialization.json.JsonObject
import java.lang.reflect.Field
import java.lang.reflect.Method
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginIdentifiableCommand
import org.bukkit.command.SimpleCommandMap

/** The server's command catalog and the tool that searches it. */
object CommandTools {

    /** How long the catalog is cached. */
    private const val MAX_AGE_MILLIS = 5 * 60 * 1000L

    private val cache = CommandCatalog.Cache<Command>(MAX_AGE_MILLIS)

    /** The placeholder description vanilla commands carry; it is not shown. */
    private const val MOJANG = "A Mojang provided command."

    val all: List<ClientTool<ToolContext>> = listOf(search())

    /** Drops the cached catalog so the next lookup rebuilds it. */
    fun clear() = cache.clear()

    /** The server's command map, or null when it can't be reached. */
    private fun getMap(): SimpleCommandMap? =
        runCatching { Bukkit.getServer().javaClass.getMethod("getCommandMap").invoke(Bukkit.getServer()) as SimpleCommandMap }.getOrNull()

    /** Registered commands, through `getKnownCommands` or else the `knownCommands` field. */
    private fun known(map: SimpleCommandMap): Map<String, Command> =
        runCatching { map.javaClass.getMethod("getKnownCommands").invoke(map) as Map<String, Command> }
            .getOrElse {
                val field = SimpleCommandMap::class.java.getDeclaredField("knownCommands").apply { isAccessible = true }
                @Suppress("UNCHECKED_CAST")
                field.get(map) as Map<String, Command>
            }

    /** Reflection handles, looked up on first use. */
    @Volatile
    private var wrapper: Class<*>? = null
    private val fields = HashMap<Class<*>, Field>()
    private var getListener: Method? = null
    private var canUse: Method? = null

    /** The Brigadier node behind a vanilla command wrapper, redirects followed; null for other commands. */
    private fun node(command: Command): Any? {
        // Classes are matched by simple name, so the walk stops at Command without needing the
        // server's package.
        var type: Class<*>? = command.javaClass
        while (type != null && type != Command::class.java) {
            if (type.simpleName == "VanillaCommandWrapper") {
                // Stored for listener(), which looks up getListener on this class.
                wrapper = type
                return runCatching { field(type).get(command) }.getOrNull()?.let { target(handle(it)) }
            }
            type = type.superclass
        }
        return null
    }

    /** A ShadowBrigNode wraps another node; that node is its handle. */
    private fun handle(node: Any): Any =
        if (node.javaClass.simpleName == "ShadowBrigNode")
            /**
             * If getHandle can't be called, the node stands for itself.
             */
            runCatching { node.javaClass.getMethod("getHandle").invoke(node) }.getOrDefault(node)
        else node

    /**
     * Grouping is by identity of ref, not equals, so two distinct nodes with the same name stay
     * apart; hashCode uses identityHashCode to agree with that.
     */
    private class Same(val name: String, val ref: Any) {
        override fun equals(other: Any?) = other is Same && other.name == name && other.ref === ref
        override fun hashCode() = name.hashCode() * 31 + System.identityHashCode(ref)
    }

    /** The key that groups a command's labels: its name plus what executes it, or the command itself. */
    private fun same(command: Command): Same {
        // Commands without a node are keyed by the Command object itself, so only labels mapped to
        // that same object share an entry.
        val node = node(command) ?: return Same("", command)
        val execute = call(node, "getCommand")
            ?: (call(node, "getChildren") as? Collection<*>)?.firstOrNull() ?: node
        // A namespace prefix is dropped, so "minecraft:tp" and "tp" give the same key.
        return Same((call(node, "getName") as? String ?: command.name).lowercase().substringAfter(':'), execute)
    }

    private fun call(node: Any, name: String): Any? =
        runCatching { node.javaClass.getMethod(name).invoke(node) }.getOrNull()

    private fun field(type: Class<*>): Field =
        fields.getOrPut(type) { type.getDeclaredField("vanillaCommand").apply { isAccessible = true } }

    /** Follows redirects, at most eight, stopping before one that leads to the root node. */
    private fun target(node: Any): Any {
        var at = node
        // The bound of eight ends redirect cycles.
        repeat(8) {
            val redirect = runCatching { at.javaClass.getMethod("getRedirect").invoke(at) }.getOrNull()
            // A redirect to the root would swap the command for the whole tree, so the node before
            // it is kept.
            if (redirect == null || redirect.javaClass.simpleName == "RootCommandNode") return at
            at = redirect
        }
        return at
    }

    private fun listener(sender: CommandSender): Any? = runCatching {
        // The wrapper class is known only after node() has met a vanilla command, so listener()
        // gives null until then.
        val wrapperType = wrapper ?: return null
        (getListener ?: wrapperType.getMethod("getListener", CommandSender::class.java).also { getListener = it }).invoke(null, sender)
    }.getOrNull()

    /** Bukkit's permission check, then the node's `canUse` for the sender; true when that can't be asked. */
    fun mayRun(sender: CommandSender, command: Command): Boolean {
        // Commands without a node rely on this check alone.
        if (!command.testPermissionSilent(sender)) return false
        val node = node(command) ?: return true
        return runCatching {
            // This return leaves mayRun itself, so a sender without a listener may run the
            // command.
            val source = listener(sender) ?: return true
            val method = canUse ?: node.javaClass.getMethod("canUse", Any::class.java).also { canUse = it }
            method.invoke(node, source) as Boolean
        }.getOrDefault(true)
    }

    /** The catalog of all registered commands, cached. */
    fun catalog(): CommandCatalog<Command> {
        // Without a command map the catalog is empty and nothing is cached.
        val map = getMap() ?: return CommandCatalog(emptyList())
        val known = known(map)
        return cache.get(known.size) { build(known) }
    }

    private fun build(known: Map<String, Command>): CommandCatalog<Command> {
        // Labels that lead to the same command become one entry.
        val entries = known.entries.groupBy { same(it.value) }.values.mapNotNull { labels ->
            val handler = labels.first().value
            val names = labels.map { it.key.lowercase() }
            val bare = names.filter { ':' !in it }.distinct()
            val namespaced = names.filter { ':' in it }
            // The handler's own name wins when it is a bare label. For example, labels "tp",
            // "teleport" and "minecraft:tp" with handler name "teleport" give name "teleport" and
            // aliases ["tp"].
            val name = handler.name.lowercase().takeIf { it in bare }
                ?: bare.firstOrNull() ?: namespaced.firstOrNull() ?: return@mapNotNull null
            val plugin = (handler as? PluginIdentifiableCommand)?.plugin?.name
                ?: namespaced.firstOrNull()?.substringBefore(':')
            CommandCatalog.Entry(
                name = name,
                aliases = (bare - name).sorted(),
                source = plugin,
                description = handler.description?.takeUnless { it == MOJANG }?.let { CommandCatalog.text(it) },
                // Node-backed commands take their usage from the node instead.
                usage = if (node(handler) != null) null
                else handler.usage?.replace("<command>", name)
                    ?.let { CommandCatalog.text(it) }?.takeUnless { it == "/$name" || it == name },
                handle = handler,
            )
        }
        return CommandCatalog(merged(entries))
    }

    /**
     * Folds node-backed entries that are aliases of another node-backed entry
     * from the same source into that entry.
     */
    private fun merged(entries: List<CommandCatalog.Entry<Command>>): List<CommandCatalog.Entry<Command>> {
        // Later entries with the same name overwrite earlier ones here.
        val byName = entries.associateBy { it.name }
        val folded = HashMap<CommandCatalog.Entry<Command>, MutableList<String>>()
        val gone = HashSet<CommandCatalog.Entry<Command>>()
        for (entry in entries) {
            // Entries already folded are skipped, so nothing folds into an entry that has been
            // removed.
            if (entry in gone || node(entry.handle) == null) continue
            for (alias in entry.handle.aliases.orEmpty().map { it.lowercase() }) {
                val other = byName[alias]?.takeIf {
                    it !== entry && it !in gone && it.source == entry.source && node(it.handle) != null
                } ?: continue
                gone += other
                folded.getOrPut(entry) { mutableListOf() } += listOf(other.name) + other.aliases
            }
        }
        return entries.filterNot { it in gone }.map { entry ->
            val extra = folded[entry] ?: return@map entry
            CommandCatalog.Entry(
                entry.name,
                (entry.aliases + extra).distinct().sorted(),
                entry.source,
                entry.description,
                entry.usage,
                entry.handle,
            )
        }
    }

    fun check(sender: CommandSender, line: String): CommandCatalog.Check {
        val label = CommandCatalog.label(line)
        val map = getMap() ?: return CommandCatalog.Check(CommandCatalog.Verdict.UNKNOWN)
        val command = map.getCommand(label) ?: return CommandCatalog.Check(CommandCatalog.Verdict.UNKNOWN)
        val source = (command as? PluginIdentifiableCommand)?.plugin?.name
            ?: label.substringBefore(':', "").ifEmpty { null }
            ?: catalog().entries.firstOrNull { it.handle === command || it.name == label || label in it.aliases }?.source
        if (!mayRun(sender, command)) return CommandCatalog.Check(CommandCatalog.Verdict.FORBIDDEN, source)
        val node = node(command)
        // Smart usage begins with the node's own name; only the text after the first space is kept
        // and put after the typed label. For example, "/tp <target>" typed as "teleport" becomes
        // "/teleport <target>", and a bare "/tp" becomes "/teleport".
        val usage = node?.let { usages(sender, listOf(it))[it]?.let { usage -> "/$label" + usage.substringAfter(' ', "").let { if (it.isEmpty()) "" else " $it" } } }
            ?: command.usage?.replace("<command>", label)?.let { CommandCatalog.text(it) }?.takeUnless { it == "/$label" }
        return CommandCatalog.Check(CommandCatalog.Verdict.OK, source, usage)
    }

    /**
     * Brigadier's smart usage of each node for the sender, built on a fresh dispatcher so the server's tree
     * is left untouched. Brigadier is loaded through the nodes' class loader.
     */
    private fun usages(sender: CommandSender, nodes: List<Any>): Map<Any, String> = runCatching {
            // A root keeps one child per name and Brigadier's addChild merges a same-named node
            // into the existing child, so only the first node of each name is added.
            val nodes = nodes.distinctBy { it.javaClass.getMethod("getName").invoke(it) }
            if (nodes.isEmpty()) return@runCatching emptyMap()
            val sourceLoader = nodes.first().javaClass.classLoader
            // Brigadier is loaded without initialization through the nodes' loader, so its classes
            // match those of the nodes.
            val dispatcherType = Class.forName("com.mojang.brigadier.CommandDispatcher", false, sourceLoader)
            val nodeType = Class.forName("com.mojang.brigadier.tree.CommandNode", false, sourceLoader)
            val dispatcher = dispatcherType.getConstructor().newInstance()
            val root = dispatcherType.getMethod("getRoot").invoke(dispatcher)
            val addChild = nodeType.getMethod("addChild", nodeType)
            nodes.forEach { addChild.invoke(root, it) }
            // Without a listener for the sender, no usage can be asked.
            val source = listener(sender) ?: return@runCatching emptyMap()
            val getSmartUsage = dispatcherType.getMethod("getSmartUsage", nodeType, Any::class.java)
            @Suppress("UNCHECKED_CAST")
            val usages = getSmartUsage.invoke(dispatcher, root, source) as Map<Any, String>
            // getSmartUsage keys its result by the child nodes themselves, so a node dropped as a
            // duplicate name gets no usage.
            nodes.mapNotNull { node -> usages[node]?.let { node to "/$it" } }.toMap()
        }.getOrDefault(emptyMap())

    private fun search() = object : ClientTool<ToolContext> {
        override val name = "search_commands"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput = with(context.features.config()) {
            catalog().run(context.lang, args, tools.hiddenPlugins, blockedCommands,
                mayRun = { mayRun(context.sender, it) },
                check = { check(context.sender, it) },
                // Node usages, relabelled with the entry's own name.
                usages = { entries ->
                    val nodes = entries.mapNotNull { entry -> node(entry.handle)?.let { entry to it } }
                    val usages = usages(context.sender, nodes.map { (_, node) -> node })
                    nodes.mapNotNull { (entry, node) ->
                        usages[node]?.let { entry to "/${entry.name}" + it.substringAfter(' ', "").let { if (it.isEmpty()) "" else " $it" } }
                    }.toMap()
                },
            )
        }
    }
}
