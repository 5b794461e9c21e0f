/*
 * Connects the Bukkit server to the core Allay game by building goals, deaths, automation, menus
 * and a Features bundle from core state, then serving them through the Allay.Game contract. Many
 * constructor arguments are lambdas, so values such as allay.config, the service and the click
 * budget are read on each use rather than fixed when this object is built. start() binds recipes,
 * registers listeners and starts drafts, previews, automation and goals, then hooks optional
 * integrations one tick later. stop() closes those integrations, stops automation, saves online
 * players' goals before stopping goals, and clears the shared singletons.
 */
package chat.allay.spigot

import chat.allay.core.Allay
import chat.allay.core.Config
import chat.allay.core.Effects
import chat.allay.core.Handler
import chat.allay.core.PlayerAudience
import chat.allay.core.PlayerState
import chat.allay.core.Run
import chat.allay.core.building.Blueprints
import chat.allay.core.tasks.Agents
import chat.allay.core.tasks.TaskBook
import chat.allay.core.tools.ClientTool
import chat.allay.spigot.automation.Automation
import chat.allay.spigot.automation.Building
import chat.allay.spigot.automation.Jobs
import chat.allay.spigot.menus.LanguageMenu
import chat.allay.spigot.menus.MenuListener
import chat.allay.spigot.menus.SettingsMenu
import chat.allay.spigot.menus.ZoneMenu
import chat.allay.spigot.paper.PaperCatalog
import chat.allay.spigot.paper.PaperChat
import chat.allay.spigot.paper.PaperChunks
import chat.allay.spigot.tools.BrewingRecipes
import chat.allay.spigot.tools.Catalogs
import chat.allay.spigot.tools.Deaths
import chat.allay.spigot.tools.Drafts
import chat.allay.spigot.tools.Features
import chat.allay.spigot.tools.Goals
import chat.allay.spigot.tools.Marks
import chat.allay.spigot.tools.Previews
import chat.allay.spigot.tools.ToolContext
import chat.allay.spigot.tools.Tools
import chat.allay.spigot.tools.Trails
import chat.allay.spigot.tools.WorldTools

import java.util.UUID

import org.bukkit.Server
import org.bukkit.plugin.java.JavaPlugin

/** The Spigot side of the game: wires the plugin's tools, menus and listeners to the core [Allay]. */
internal class SpigotGame(private val plugin: JavaPlugin, private val allay: Allay<ToolContext>) : Allay.Game<ToolContext> {
    private val locales = allay.locales
    /**
     * The goal limit is a lambda, so each check reads the current tools.maxGoals.
     */
    private val goals = Goals(plugin, locales, allay.data) { allay.config.tools.maxGoals }
    /**
     * Deaths learns whether a player has consented only through this lambda, checked on each call.
     */
    private val deaths = Deaths(allay.data) { allay.consented.has(it) }
    private val automation =
        Automation(plugin, allay.platform, locales, { allay.config }, { allay.service }, { allay.clicks },
            { allay.quota }, allay.scope)
    private val menus = MenuListener(plugin)
    /**
     * These three handles stay null until the first tick after start() fills them. stop() closes
     * them with safe calls, so an integration that was never registered is skipped.
     */
    private var placeholders: AutoCloseable? = null
    private var plan: AutoCloseable? = null
    private var stats: AutoCloseable? = null
    private val worldApi = WorldApiLink(plugin, allay.usage.book)
    private val features = Features(
        plugin, locales, allay.reminders, goals, allay.books, deaths, allay.data, { allay.consented.has(it) },
        allay.zones, allay.settings, allay.chat, allay.serverId, { allay.config }, { allay.config.tools.structureRadius },
        { allay.config.tools.biomeRadius }, { allay.config.tools.villagerRadius }, automation, allay.platform,
        allay.expansions, { allay.namesOrNull }, { allay.clicks }, memories = { allay.service.memories(it.toString()) })

    init {
        // Features takes automation as an argument, so automation cannot receive features in its
        // constructor. Setting the catalog lambda here, after both exist, closes that loop, and
        // the catalog is rebuilt from current expansions and names each time it is called.
        automation.catalog = { Catalogs.build(features.expansions, features.names()) }
    }

    override val buttons: GameClicks = GameClicks(plugin, features)
    private val server: Server get() = plugin.server
    override val loader = "spigot"

    // All tools
    override fun tools(): List<ClientTool<ToolContext>> = Tools.all()

    // Catalog wiring consumed by the core
    override fun names(locale: String): Map<String, String> = Catalogs.names(locale)

    /**
     * Builds a fresh catalog on every lookup, so the label reflects the current expansions and may
     * be null.
     */
    override fun itemName(id: String, locale: String?): String? =
        Catalogs.build(features.expansions, features.names()).label(id, locale)

    override fun context(run: Run): ToolContext = ToolContext(run.sender, features, run.buttons, run.task, run.others)

    override fun effects(config: Config): Effects = BukkitEffects(plugin, config)

    // Platform facts
    override val software: String get() = server.name
    override val gameVersion: String get() = WorldTools.version(server.bukkitVersion)
    /**
     * The dataVersion read goes through the server's unsafe values and may throw. Any failure
     * becomes null instead of propagating.
     */
    override val dataVersion: Int? get() = runCatching { server.unsafe.dataVersion }.getOrNull()
    override val address: String? get() = server.ip.trim().takeIf { it.isNotEmpty() && it != "0.0.0.0" }
    override val port: Int get() = server.port
    override val tasks: TaskBook get() = automation.book

    override val agents: Agents get() = automation.agents

    /**
     * All four clears and the automation cancel run every time. `or` does not short-circuit, so
     * drafts and previews are both cleared, and cancel is the first `when` condition. The result
     * reports the highest-priority kind in the order agents, draft, marks, trail: if only marks
     * and a trail were cleared, MARKS is returned.
     */
    override val shown: Handler.Shown = Handler.Shown { audience ->
        val player = audience.player
        val trailCleared = Trails.stop(player)
        val marksCleared = Marks.clear(player)
        val previewCleared = Drafts.clear(player) or Previews.clear(player)
        when {
            automation.cancel(player) -> Handler.Hidden.AGENTS
            previewCleared -> Handler.Hidden.DRAFT
            marksCleared -> Handler.Hidden.MARKS
            trailCleared -> Handler.Hidden.TRAIL
            else -> Handler.Hidden.NOTHING
        }
    }

    // A player's state was loaded: hand it to their goals.
    override fun loaded(player: UUID, state: PlayerState) = goals.loaded(player, state)

    // The player is gone: drop their deaths and goals.
    override fun forget(player: UUID) { deaths.forget(player); goals.forget(player) }

    // Stop the automation agents for one player.
    override fun stopAgents(player: PlayerAudience): Boolean = automation.cancel(player.player)

    // The settings menu; the admin callbacks go through the core.
    override fun settings(player: PlayerAudience) {
        val bukkit = player.player
        // The pay action is offered only when the provider is not byok and the watch status is not
        // both billing and active. A missing watch or status counts as not active, so pay is true.
        SettingsMenu(
            bukkit, locales.of(bukkit), features, allay.memory, allay.privacy, allay.platform.version,
            allay.languages,
            SettingsMenu.Admin(
                reload = { allay.reload(player) },
                status = { allay.billing.status(player) },
                pay = { !allay.config.provider.byok && allay.watch?.status?.let { it.billing && it.active } != true },
                link = { allay.billing.link(player) }),
            { languages(player) }, { zones(player) }).open()
    }

    // The zones editor, returning to the settings menu.
    private fun zones(player: PlayerAudience) {
        // Closing the zones editor reopens the settings menu through the callback.
        ZoneMenu(player.player, locales, features.zones) { settings(player) }.open()
    }

    // The language picker, returning to the settings menu.
    override fun languages(player: PlayerAudience) {
        LanguageMenu(player.player, locales, allay.languages, { settings(player) }).open()
    }

    override fun start() {
        // Bind the brewing recipes to the features before anything starts.
        BrewingRecipes.bind(features)
        // Register every listener with the plugin manager.
        val expansions = Expansions(plugin, plugin.logger)
        // Objects such as Marks, Drafts, Previews, Jobs and Catalogs.Changes are registered as
        // singleton listeners. Their state is therefore shared across the whole plugin.
        val listeners = arrayOf(goals, deaths, menus, Marks, Drafts, Previews, automation, automation.picking, Jobs,
            Events(allay), expansions, Catalogs.Changes)
        listeners.forEach { server.pluginManager.registerEvents(it, plugin) }
        // On Paper, the catalog follows the server's reloads.
        if (Catalogs.paper) server.pluginManager.registerEvents(PaperCatalog.reloads(Catalogs::reloaded), plugin)
        // Paper chat lines are forwarded into the core chat history with the sender's audience and
        // the set of readers.
        if (Events.paperChat) server.pluginManager.registerEvents(PaperChat.lines { player, text, readers ->
            allay.history.chat(player.audience, text, readers)
        }, plugin)
        // Chunks sent to players are passed on to the previews.
        if (Events.paperChat)
            // The chunk-sent listener is gated on the same paperChat flag as the chat listener.
            server.pluginManager.registerEvents(PaperChunks.sent(Previews::chunkSent), plugin)
        Drafts.start(plugin, locales)
        // keepMinutes is converted to milliseconds inside a lambda, so 5 minutes becomes 300000 ms
        // and config changes are picked up.
        Previews.start(plugin, locales, Blueprints({ allay.config.building.keepMinutes * 60_000L }))
        // These static hooks are set before automation.start(), so Building and Jobs can reach the
        // plugin and automation once jobs begin.
        Building.plugin = plugin
        Jobs.automation = automation
        automation.start()
        goals.start()
        // Optional integrations are hooked up on the first tick.
        server.scheduler.runTask(plugin, Runnable {
            // Runs inside the task scheduled for the next tick, after start() has returned. Each
            // optional integration is registered only when its availability check passes.
            if (Placeholders.available)
                placeholders = Placeholders.register(plugin, allay.settings, goals, locales) { allay.handler }
            if (Plan.available) plan = Plan.register(
                plugin,
                Plan.Sources(
                    allay.settings,
                    goals,
                    allay.reminders,
                    locales,
                    allay.license,
                    { allay.config },
                    { allay.watch?.status },
                    allay.usage.book))
            // The world API link, stats and expansion scan are started unconditionally on that
            // tick.
            worldApi.connect()
            stats = Stats.start(plugin, { allay.config }, allay.usage.tally)
            expansions.scanAll()
        })
    }

    override fun stop() {
        // Unbind the brewing recipes.
        BrewingRecipes.bind(null)
        // Reset the catalog.
        Catalogs.reloaded()
        // Integrations are closed first, before the automation and goal state they read is
        // stopped.
        placeholders?.close()
        plan?.close()
        stats?.close()
        worldApi.disconnect()
        automation.stop()
        // Save each online player's goals one last time.
        server.onlinePlayers.forEach { goals.save(it.uniqueId) }
        // goals.stop() comes after the save loop, so each online player's goals are written while
        // goals is still running.
        goals.stop()
        menus.stop()
        // Clears every player's marks, then stops the draft and preview systems started in
        // start().
        Marks.clearAll()
        Drafts.stop()
        Previews.stop()
    }
}
