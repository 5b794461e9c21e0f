/*
 * Tests Marks with proxies instead of joined players. The plugin's scheduler keeps the one
 * Runnable it is given in pulse and hands back a task on which any call sets cancelled. The player
 * records each DustOptions passed to spawnParticle. The tests run pulse by hand to draw the marks
 * and let them expire.
 */
package chat.allay.spigot.tools

import chat.allay.stubs.server.Host
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask

class MarksTest {
    /**
     * Filled by the player proxy from the eighth spawnParticle argument, and only when that
     * argument is DustOptions.
     */
    private val dust = mutableListOf<Particle.DustOptions>()
    /**
     * Only the latest Runnable handed to the scheduler is kept.
     */
    private var pulse: Runnable? = null
    private var cancelled = false
    /**
     * Read when an instance is made, after the companion's Host exists.
     */
    private val world = Bukkit.getWorlds().first()

    /** A plugin whose scheduler keeps the one timer the marks start. */
    private val plugin: Plugin = stub { name, _ ->
        if (name != "getServer") null else stub<Server> { _, _ ->
            stub<BukkitScheduler> { _, args ->
                pulse = args[1] as Runnable
                // Any scheduler call stores its second argument as pulse and gets this task back;
                // any call on the task sets cancelled.
                stub<BukkitTask> { _, _ -> cancelled = true; null }
            }
        }
    }

    /** A player online next to the marks, who keeps the dust shown to them. */
    private val player: Player = stub { name, args ->
        when (name) {
            "getUniqueId" -> ID
            "isOnline" -> true
            "getWorld" -> world
            "getLocation" -> Location(world, 0.0, 64.0, 0.0)
            "spawnParticle" -> { (args[7] as? Particle.DustOptions)?.let(dust::add); null }
            else -> null
        }
    }

    private fun show(seconds: Int) =
        Marks.show(plugin, player, listOf(Marks.Mark(world.getBlockAt(20, 64, 20), hue = Marks.Hue.RED)), seconds)

    @Test
    fun `marks are drawn in their hue until cleared`() {
        show(10)
        pulse!!.run()
        assertTrue(dust.isNotEmpty())
        // All dust shown has the red hue's colour.
        assertEquals(setOf(Marks.Hue.RED.color), dust.map { it.color }.toSet())

        assertTrue(Marks.clear(player))
        assertTrue(cancelled)
        // A second clear finds nothing to remove.
        assertFalse(Marks.clear(player))
    }

    @Test
    fun `marks go by themselves when their time is up`() {
        show(1)
        // Two pulses a second, then the one that ends them.
        repeat(3) { pulse!!.run() }
        assertTrue(cancelled)
        // The expiry cancels the timer and drops the marks, so clearing afterwards finds none.
        assertFalse(Marks.clear(player))
    }

    private companion object {
        val ID: UUID = UUID.randomUUID()

        init {
            Host(Files.createTempDirectory("allay").toFile(), false)
        }
    }
}
