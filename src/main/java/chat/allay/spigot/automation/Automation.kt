package chat.allay.spigot.automation

import chat.allay.core.Clicks
import chat.allay.core.Config
import chat.allay.core.Locales
import chat.allay.core.Platform
import chat.allay.core.PlayerAudience
import chat.allay.core.QuotaGate
import chat.allay.core.Service
import chat.allay.core.tasks.Agents
import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Need
import chat.allay.core.tasks.Reservations
import chat.allay.core.tasks.Task
import chat.allay.core.tasks.TaskBook
import chat.allay.core.tools.Button
import chat.allay.core.tools.Catalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import chat.allay.spigot.audience
import chat.allay.spigot.player
import chat.allay.spigot.of

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.java.JavaPlugin

/**
 * The Spigot face of the automation layer: the campaign lives in [Agents],
 * this class forwards to it and supplies the world it calls back into.
 */
class Automation(private val plugin: JavaPlugin, platform: Platform, private val locales: Locales, private val config: () -> Config, service: () -> Service<*>, clicks: () -> Clicks, quota: () -> QuotaGate, scope: CoroutineScope) : Listener {

    /** A job this layer runs for an agent. */
    interface Job : Agents.Job

    /** Block picking for tasks. */
    val picking = Picking(plugin, locales, this)

    /** The record of changes that can be put back in the world. */
    val undo = Undo()

    /** How an item name is resolved; yields null until a catalog is set. */
    @Volatile
    var catalog: () -> Catalog? = { null }

    /** The campaign engine; holds the book and the reservations. */
    val agents = Agents(platform, locales, config, service, clicks, quota, scope, object : Agents.World {
        override fun stopPicking(player: PlayerAudience, task: Task?) = picking.stop(player.player, task)
        override fun tick(now: Long) = picking.tick(now)
        override fun active(job: Agents.Job): Boolean = Jobs.active(job)
        // Only Jobs.Lasting jobs can be saved or described; for any other job both calls return
        // null.
        override fun snapshot(job: Agents.Job): JsonObject? = (job as? Jobs.Lasting)?.snapshot()
        override fun restore(task: Task, player: PlayerAudience, job: JsonObject): Agents.Job? = Jobs.restore(task, player.player, job)
        override fun detach(job: Agents.Job) = Jobs.detach(job)
        override fun describe(job: Agents.Job): String? = (job as? Jobs.Lasting)?.describe()
        override fun count(task: Task, player: PlayerAudience, needs: List<Need>): Map<String, Int> {
            // The radius comes from settings() on every count, so a config reload applies to the
            // next count.
            val sources = Sources.around(player.player, settings().radius, task.scope)
            // Each need maps to how many nearby sources share its item key, 0 when none match. A
            // repeated item keeps one entry.
            return needs.associate { need ->
                need.item to sources.count { Crafting.key(it) == need.item }
            }
        }
        // Yields null when the name matches nothing. Without a catalog it also yields null for a
        // material that is not an item, and the namespace is dropped, so "minecraft:stone" becomes
        // "stone".
        override fun resolve(item: String): String? {
            // Without a catalog, fall back to the server's own item names.
            val catalog = catalog() ?: return Material.matchMaterial(item)?.takeIf(Material::isItem)?.key?.key
            // Only catalog entries of kind ITEM are considered.
            return catalog.resolve(item, null, setOf(Catalog.Kind.ITEM))?.id
        }
        override fun itemName(player: PlayerAudience, item: String): String {
            val catalog = catalog()
            // Falls back to the raw ID unchanged, unlike the Player overload below, which swaps
            // underscores for spaces.
            return catalog?.label(item, locales.names(player)) ?: item
        }
        override fun picked(task: Task, player: PlayerAudience): List<String> =
            picking.picked(player.player, task).map(Blocks::place)
        override fun site(task: Task, player: PlayerAudience): Agents.Site? = Building.site(task, player.player)
    })

    /** The tasks, as kept by [agents]. */
    val book: TaskBook get() = agents.book

    /** The materials under claim. */
    val reservations: Reservations get() = agents.reservations

    /** The agent for a task. */
    fun agent(task: Task): Agents.Agent = agents.agent(task)

    /** The task's title in the player's language. */
    fun title(player: Player, task: Task): String = task.title(locales.of(player).text("automation.title"))

    /** The automation settings, read from the current config on each call. */
    fun settings(): Config.Automation = config().automation

    /** Starts the agents and the jobs, and brings back the kept agents of the players online. */
    fun start() {
        agents.start()
        Jobs.start(plugin)
        plugin.server.onlinePlayers.forEach { agents.join(it.audience) }
    }

    /** Stops the agents. */
    fun stop() = agents.stop()

    /**
     * These forwards hand the Bukkit player's audience to agents, so the Player and PlayerAudience
     * sides stay interchangeable.
     */
    fun require(player: Player, task: Task, kind: Kind) = agents.require(player.audience, task, kind)

    fun allowed(player: Player, kind: Kind): String? = agents.allowed(player.audience, kind)

    fun launch(player: Player, kind: Kind, name: String, brief: String, parent: Task?): Task = agents.launch(player.audience, kind, name, brief, parent)

    /** Posts a message to the task. */
    fun post(task: Task, message: String) = agents.post(task, message)

    fun reply(player: Player, id: String, label: String, reply: String) = agents.reply(player.audience, id, label, reply)

    /**
     * byParent defaults to false for an end requested directly.
     */
    fun end(task: Task, reason: String?, byParent: Boolean = false) = agents.end(task, reason, byParent)

    fun interfered(task: Task, reason: String) = agents.interfered(task, reason)

    fun finish(player: Player, task: Task, summary: String) = agents.finish(player.audience, task, summary)

    /** Says [text] to the player for the task, with optional [buttons]. */
    fun say(player: Player, task: Task, text: String, buttons: List<Button> = emptyList()) = agents.say(player.audience, task, text, buttons)

    fun cancel(player: Player): Boolean = agents.cancel(player.audience)

    /**
     * Bukkit calls this by reflection once the class is registered as a listener, so it only looks
     * unused.
     */
    @Suppress("unused")
    @EventHandler
    fun onQuit(event: PlayerQuitEvent) = agents.quit(event.player.audience)

    /** The player's kept agents come back. */
    @EventHandler
    fun onJoin(event: PlayerJoinEvent) = agents.join(event.player.audience)

    /** Runs [block] later through the agents. */
    fun later(block: () -> Unit) = agents.later(block)

    /** A task's text for [key], in the wording its player reads. */
    fun text(task: Task, key: String, vararg values: Pair<String, Any?>): String =
        agents.text(task, key, *values)

    /** Puts item IDs back into words. */
    fun itemName(player: Player, item: String): String {
        val catalog = catalog()
        // With no catalog or no label, "oak_planks" reads as "oak planks".
        return catalog?.label(item, locales.names(player.audience)) ?: item.replace('_', ' ')
    }

    fun changed(task: Task) = agents.changed(task)

    /**
     * Read from the current config on every call, like settings().
     */
    fun building(): Config.Building = config().building
}
