package chat.allay.spigot.automation

import chat.allay.core.Locales
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Button
import chat.allay.core.tools.ToolError
import chat.allay.spigot.of
import chat.allay.spigot.send
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.plugin.java.JavaPlugin

/**
 * The player picks blocks for a task by clicking them; the agent wakes with what was picked, and the
 * picked blocks stay with the task for its tools.
 */
class Picking(private val plugin: JavaPlugin, private val locales: Locales, private val automation: Automation) : Listener {
    /** What a pick takes, with its word on the wire. */
    enum class Kind(val wire: String) {
        CHESTS("chests"),
        FURNACES("furnaces"),
        BREWING_STANDS("brewing_stands"),
        ;

        fun accepts(type: Material): Boolean = when (this) {
            CHESTS -> Blocks.storage(type) || type == Material.ENDER_CHEST
            FURNACES -> Blocks.furnace(type)
            BREWING_STANDS -> type == Material.BREWING_STAND
        }

        companion object {
            fun parse(name: String?): Kind = entries.firstOrNull { it.wire.equals(name?.trim(), ignoreCase = true) }
                ?: throw ToolError("kind must be one of ${entries.joinToString { it.wire }}")
        }
    }

    /** A pick under way: one block, or [many] until the player presses done. */
    private class Pick(val task: Task, val kind: Kind, val many: Boolean, val until: Long) {
        val blocks = mutableListOf<Block>()
    }

    /** The pick under way per player; one at a time. */
    private val open = ConcurrentHashMap<UUID, Pick>()

    /** What each task was given, by "player:task". */
    private val picked = ConcurrentHashMap<String, List<Block>>()

    private fun key(player: UUID, task: Task) = "$player:${task.id}"

    /** Asks the player to click blocks of [kind] for [task]. */
    fun start(player: Player, task: Task, kind: Kind, many: Boolean) {
        open[player.uniqueId]?.let { close(player, it, "the player started another pick") }
        open[player.uniqueId] = Pick(task, kind, many, System.currentTimeMillis() + TIMEOUT_MS)
        val lang = locales.of(player)
        val buttons = listOfNotNull(
            Button.Pick(lang.text("automation.pick.done"), "done").takeIf { many },
            Button.Pick(lang.text("automation.pick.cancel"), "cancel"),
        )
        automation.say(player, task, lang.text("automation.pick.${kind.wire}"), buttons)
    }

    /** Stops the player's pick for [task], or all their picks when null, and forgets what was picked. */
    fun stop(player: Player, task: Task?) {
        open[player.uniqueId]?.takeIf { task == null || it.task == task }?.let { open.remove(player.uniqueId) }
        if (task == null) picked.keys.removeIf { it.startsWith("${player.uniqueId}:") } else picked.remove(key(player.uniqueId, task))
    }

    /** Ends the picks the player left too long. */
    fun tick(now: Long) {
        for ((id, pick) in open) if (now > pick.until) plugin.server.getPlayer(id)?.let { close(it, pick, "the time for picking ran out") }
    }

    /** The blocks picked for [task]. */
    fun picked(player: Player, task: Task): List<Block> = picked[key(player.uniqueId, task)].orEmpty()

    /** A pick button: "done" or "cancel". */
    fun button(player: Player, action: String) {
        val pick = open[player.uniqueId] ?: return locales.of(player).send(player, "automation.gone")
        close(player, pick, if (action == "done") null else "the player cancelled")
    }

    @EventHandler(priority = EventPriority.LOW)
    fun onClick(event: PlayerInteractEvent) {
        val pick = open[event.player.uniqueId] ?: return
        val clicked = event.clickedBlock ?: return
        if (event.hand != EquipmentSlot.HAND || (event.action != Action.LEFT_CLICK_BLOCK && event.action != Action.RIGHT_CLICK_BLOCK)) return
        event.isCancelled = true
        val player = event.player
        val lang = locales.of(player)
        val block = if (pick.kind == Kind.CHESTS) Blocks.root(clicked) else clicked
        val settings = automation.settings()
        val unfit = if (!pick.kind.accepts(block.type)) Blocks.Unfit.TYPE
            else if (pick.kind == Kind.CHESTS) Blocks.unsuitable(player, block)
            else Blocks.unusable(player, block, settings.radius, settings.lineOfSight)
                ?: Blocks.Unfit.BUSY.takeIf { Jobs.busy(block, pick.task) }
        if (unfit != null) return lang.send(player, unfit.key)
        // A second click on a picked block takes it out again.
        if (!pick.blocks.remove(block)) pick.blocks += block
        if (!pick.many) close(player, pick, null)
    }

    /** Ends [pick], keeps its blocks with the task and wakes the agent with them, or with [why] it ended without. */
    private fun close(player: Player, pick: Pick, why: String?) {
        open.remove(player.uniqueId, pick)
        if (pick.blocks.isNotEmpty()) picked[key(player.uniqueId, pick.task)] = pick.blocks.toList()
        val what = pick.blocks.joinToString("; ") { "${it.type.key.key} at ${it.x} ${it.y} ${it.z}" }
        automation.post(pick.task, "[job] picking " + when {
            pick.blocks.isNotEmpty() -> "done: the player picked $what" + (why?.let { " ($it)" } ?: "")
            else -> "ended: ${why ?: "the player picked nothing"}"
        })
    }

    private companion object {
        /** How long a player has to pick. */
        const val TIMEOUT_MS = 120_000L
    }
}
