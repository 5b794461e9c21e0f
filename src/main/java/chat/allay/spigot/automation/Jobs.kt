package chat.allay.spigot.automation

import chat.allay.core.PlayerSettings
import chat.allay.core.tasks.Agents
import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Task
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.string
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.BrewEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin

/** The jobs agents leave running in the world, checked every second and told when a stand has brewed. */
object Jobs : Listener {
    lateinit var automation: Automation

    private lateinit var plugin: JavaPlugin

    private val jobs = CopyOnWriteArrayList<BlockJob>()

    /** Where a job puts what it made. */
    sealed class Output {
        /** The player's inventory. */
        object Inventory : Output()

        /** The chests near the player that already hold the same item, else the inventory. */
        object Auto : Output()

        /** These chests in turn, then the inventory. */
        class Chests(val blocks: List<Block>) : Output()
    }

    /** A job working with blocks in the world. */
    interface BlockJob : Automation.Job {
        val task: Task
        val blocks: Collection<Block>

        /** Looks at the blocks once a second. */
        fun check()

        /** The stand at [block] finished a brew. */
        fun brewed(block: Block) {}
    }

    /** A job that can be saved with its agent and described to it. */
    interface Lasting : BlockJob {
        fun snapshot(): JsonObject
        fun describe(): String
    }

    /** Starts checking every job once a second. */
    fun start(plugin: JavaPlugin) {
        this.plugin = plugin
        plugin.server.scheduler.runTaskTimer(plugin, Runnable { jobs.forEach { it.check() } }, 20, 20)
    }

    /** The potions are in the stand only after the event: the job hears of it a tick later. */
    @EventHandler(ignoreCancelled = true)
    fun onBrew(event: BrewEvent) {
        val block = event.block
        plugin.server.scheduler.runTask(plugin, Runnable { jobs.filter { block in it.blocks }.forEach { it.brewed(block) } })
    }

    fun active(job: Agents.Job): Boolean = job in jobs

    fun add(job: BlockJob) {
        jobs += job
    }

    fun remove(job: BlockJob) {
        jobs -= job
    }

    /** Takes [job] off the checks without cancelling it: its agent was set aside with it. */
    fun detach(job: Agents.Job) {
        (job as? BlockJob)?.let { jobs -= it }
    }

    /** Rebuilds a saved job by its type. */
    fun restore(task: Task, player: Player, job: JsonObject): Agents.Job? = when (job.string("type")) {
        Stands.TYPE -> Stands.restore(task, player, job)
        else -> null
    }

    /** Whether a job (of another task than [except], when given) uses [block]. */
    fun busy(block: Block, except: Task? = null): Boolean = jobs.any { it.task != except && block in it.blocks }

    fun loaded(block: Block): Boolean = block.world.isChunkLoaded(block.x shr 4, block.z shr 4)

    /**
     * The output [to] names: "inventory", "auto" or a list of chests; without it the player's saved choice for
     * [kind]. A given output is saved for the kind when [remember] is set.
     */
    fun target(player: Player, to: JsonElement?, kind: Kind, settings: PlayerSettings, remember: Boolean): Output? {
        if (to == null || to is JsonNull) return settings.of(player.uniqueId).outputs?.get(kind.wire)?.let(::decodeSaved)
        val output = when ((to as? JsonPrimitive)?.content) {
            "inventory" -> Output.Inventory
            "auto" -> Output.Auto
            else -> Output.Chests(Blocks.list(player, to, automation.settings().radius).map(Blocks::root).distinct().onEach {
                Blocks.unsuitable(player, it, adding = true)?.let { unfit ->
                    throw ToolError("the ${it.type.key.key} at ${it.x} ${it.y} ${it.z} can't take the output: ${unfit.model}")
                }
            }.ifEmpty { throw ToolError("to must be \"inventory\", \"auto\", or a list of chests") })
        }
        if (remember) settings.update(player.uniqueId) { it.copy(outputs = it.outputs.orEmpty() + (kind.wire to encode(output))) }
        return output
    }

    /** The player's saved output for [kind], described. */
    fun saved(player: Player, kind: Kind, settings: PlayerSettings): String? =
        settings.of(player.uniqueId).outputs?.get(kind.wire)?.let(::decodeSaved)?.let(::describe)

    /** Puts [items] where [to] says; what finds no room goes to the player as [give] does. */
    fun deliver(player: Player, items: List<ItemStack>, to: Output, at: Block? = null) {
        val chests = when (to) {
            Output.Inventory -> emptyList()
            Output.Auto -> Blocks.near(player.location, automation.settings().radius) { Blocks.storage(it.type) }
                .filter { Blocks.unsuitable(player, it, adding = true) == null }
            is Output.Chests -> to.blocks
        }
        val left = items.mapNotNull { item ->
            chests.fold<Block, ItemStack?>(item) { rest, chest ->
                val inventory = Blocks.inventory(player, chest)
                if (rest == null || inventory == null || (to == Output.Auto && inventory.contents.none { it?.isSimilar(rest) == true })) rest
                else inventory.addItem(rest).values.firstOrNull()
            }
        }
        give(player, left, at = at)
    }

    fun describe(to: Output): String = when (to) {
        Output.Inventory -> "the player's inventory"
        Output.Auto -> "the chests near that hold the same items, else the player's inventory"
        is Output.Chests -> "the chests at " + to.blocks.joinToString("; ") { "${it.x} ${it.y} ${it.z}" }
    }

    /** Items counted by kind, such as "3 × potion swiftness". */
    fun counts(items: List<ItemStack>): String =
        items.groupBy { Stands.bottle(it)?.let { b -> "${b.item} ${b.potion}" } ?: it.type.key.key }
            .entries.joinToString(", ") { (what, stacks) -> "${stacks.sumOf { it.amount }} × $what" }

    fun encode(to: Output): String = when (to) {
        Output.Inventory -> "inventory"
        Output.Auto -> "auto"
        is Output.Chests -> "chests:" + to.blocks.joinToString(";", transform = Blocks::place)
    }

    fun decodeSaved(text: String): Output? = when {
        text == "inventory" -> Output.Inventory
        text == "auto" -> Output.Auto
        text.startsWith("chests:") ->
            text.removePrefix("chests:").split(';').mapNotNull(Blocks::at).takeIf { it.isNotEmpty() }?.let(Output::Chests)
        else -> null
    }
}

/** Tells the agent, when a scan found no [what] within [radius], where the nearest one lies. */
fun JsonObjectBuilder.unreached(player: Player, radius: Int, what: String, filter: (Block) -> Boolean) {
    val far = Blocks.beyond(player.location, radius, filter = filter)
    put("nearest", if (far == null) "no $what within 96 blocks of the player"
        else "no $what within $radius blocks; the nearest is ${far.location.distance(player.location).toInt()} blocks away " +
            "at ${far.x} ${far.y} ${far.z}: ask the player to go there")
}
