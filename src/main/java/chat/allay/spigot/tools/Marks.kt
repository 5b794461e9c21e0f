package chat.allay.spigot.tools

import chat.allay.spigot.audience
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

/**
 * Blocks highlighted for one player for a while: each outlined in its [Hue], with its item shown above it and
 * its label in the action bar while the player stands near. One set of marks per player; new marks replace the old.
 */
object Marks : Listener {
    /** The colours a mark comes in. */
    enum class Hue(val color: Color) {
        GREEN(Color.fromRGB(0x55FF55)), RED(Color.fromRGB(0xFF5555)), PURPLE(Color.fromRGB(0xAA55FF))
    }

    /** A highlighted [block], with an [item] floating over it and a [label], if any. */
    class Mark(val block: Block, val item: ItemStack? = null, val label: String? = null, val hue: Hue = Hue.GREEN)

    /** Blocks from which a mark's label shows. */
    private const val NEAR = 4.0

    private val shown = ConcurrentHashMap<UUID, BukkitTask>()

    /** Shows [marks] to [player] for [seconds], in place of any marks shown before. */
    fun show(plugin: Plugin, player: Player, marks: List<Mark>, seconds: Int) {
        clear(player)
        // The pulse runs twice a second.
        var left = seconds * 2
        lateinit var task: BukkitTask
        task = plugin.server.scheduler.runTaskTimer(plugin, Runnable {
            if (!player.isOnline || left-- <= 0) {
                shown.remove(player.uniqueId, task)
                task.cancel()
                return@Runnable
            }
            val here = marks.filter { it.block.world == player.world }
            here.forEach { draw(player, it) }
            here.filter { it.label != null }
                .minByOrNull { it.block.location.add(0.5, 0.5, 0.5).distance(player.location) }
                ?.takeIf { it.block.location.add(0.5, 0.5, 0.5).distance(player.location) <= NEAR }
                ?.let { player.audience.status(it.label!!) }
        }, 0L, 10L)
        shown[player.uniqueId] = task
    }

    /** Hides [player]'s marks; whether there were any. */
    fun clear(player: Player): Boolean {
        val task = shown.remove(player.uniqueId) ?: return false
        task.cancel()
        return true
    }

    /** Hides everyone's marks, when the plugin stops. */
    fun clearAll() {
        shown.values.forEach { it.cancel() }
        shown.clear()
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        clear(event.player)
    }

    /** The twelve edges of the block in dust of its hue, and its item above it. */
    private fun draw(player: Player, mark: Mark) {
        val dust = Particle.DustOptions(mark.hue.color, 0.8f)
        val at = mark.block.location
        for (i in 0..4) {
            val t = i / 4.0
            for ((a, b) in listOf(0.0 to 0.0, 0.0 to 1.0, 1.0 to 0.0, 1.0 to 1.0)) {
                dot(player, at.clone().add(t, a, b), dust)
                dot(player, at.clone().add(a, t, b), dust)
                dot(player, at.clone().add(a, b, t), dust)
            }
        }
        mark.item?.let { player.spawnParticle(Particle.ITEM, at.clone().add(0.5, 1.3, 0.5), 2, 0.1, 0.1, 0.1, 0.0, it, true) }
    }

    private fun dot(player: Player, at: Location, dust: Particle.DustOptions) =
        player.spawnParticle(Particle.DUST, at, 1, 0.0, 0.0, 0.0, 0.0, dust, true)
}
