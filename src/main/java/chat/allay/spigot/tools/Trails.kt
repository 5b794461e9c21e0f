package chat.allay.spigot.tools

import chat.allay.core.Config
import chat.allay.core.Lang
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.TrailBar
import chat.allay.core.tools.TrailClock
import chat.allay.core.tools.TrailLine
import chat.allay.spigot.audience

import java.util.UUID

import kotlin.math.roundToLong

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.boss.BarColor
import org.bukkit.boss.BarStyle
import org.bukkit.boss.BossBar
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

/**
 * Draws a particle trail from a player towards a location or another player, with a marker column near the
 * end and an optional boss bar. One trail runs per player; starting a new one replaces the old.
 */
object Trails {

    /** Horizontal distance within which the end marker column is drawn. */
    private const val MARKER = 48.0
    /** Horizontal distance at which a fixed destination counts as reached. */
    private const val ARRIVED = 3.0

    private enum class Pulse { GO, END }
    private class Running(val task: BukkitTask, val bar: TrailBar?, val cleanup: () -> Unit)
    private val running = HashMap<UUID, Running>()

    /**
     * Trail to a fixed location. With [surface] set, the spot is lifted onto the highest block once the
     * player comes within marker range, and [arrived] gets 0 instead of the height difference.
     */
    fun show(plugin: Plugin, player: Player, target: Location, clock: TrailClock,
             style: Style = Style.SPARKLE, bar: TrailBar? = null, label: String? = null,
             surface: Boolean = false, ended: (Long?) -> Unit = {}, arrived: (Int) -> Unit = {}) {
        val spot = target.clone()
        // Without surface the height is final from the start, so the bar shows a height difference
        // at once. With surface it shows none until the spot is lifted.
        var grounded = !surface
        trail(plugin, player, style, bar, resetCompass(player)) { _, particle ->
            if (player.world != spot.world) {
                ended(null); return@trail Pulse.END
            }
            val distance = Math.hypot(spot.x - player.location.x, spot.z - player.location.z)
            // When the clock refuses the tick, ended gets the remaining horizontal distance,
            // rounded. A change of world gives null instead.
            if (!clock.tick(distance)) {
                ended(distance.roundToLong()); return@trail Pulse.END
            }
            if (!grounded && distance <= MARKER) {
                // The world check above compared this world with the player's, so it is not null
                // here.
                val world = spot.world!!
                // The +1 puts the spot on top of the highest block rather than inside it.
                spot.y = world.getHighestBlockYAt(spot.blockX, spot.blockZ) + 1.0
                grounded = true
            }
            if (distance <= ARRIVED) {
                seen(player, particle, spot.clone().add(0.0, 1.0, 0.0), 30, 0.6, 0.8, 0.6, 0.02)
                // For example, a spot at y 70 with the player at y 64.4 gives round(5.6) = 6.
                arrived(if (surface) 0 else Math.round(spot.y - player.location.y).toInt())
                return@trail Pulse.END
            }
            line(player, spot, particle)
            if (distance <= MARKER) column(player, spot, particle)
            val dy = if (grounded) Math.round(spot.y - player.location.y).toInt() else null
            bar?.show(player.location.yaw, spot.x - player.location.x, spot.z - player.location.z,
                    distance.roundToLong(), label, dy)
            Pulse.GO
        }
        // This is set after trail(), because trail() first stops any older trail, whose cleanup
        // points the compass back at spawn and would otherwise overwrite this target.
        player.compassTarget = target
    }

    /** Trail to a live entity, re-aiming every pulse. Ends at arrival, timeout, or when the target is lost. */
    fun follow(plugin: Plugin, player: Player, target: Player, seconds: Int,
               style: Style = Style.SPARKLE, bar: TrailBar? = null,
               found: () -> Unit = {}, lost: () -> Unit = {}, ended: () -> Unit = {}) {
        // For example, 60 seconds gives 120 pulses.
        val pulses = seconds * 2 // pulses run every 10 ticks: two per second
        var hidden = 0
        trail(plugin, player, style, bar, resetCompass(player)) { count, particle ->
            if (count >= pulses) {
                ended(); return@trail Pulse.END
            }
            if (!target.isOnline) {
                lost(); return@trail Pulse.END
            }
            if (!Locator.shows(player, target)) {
                // A target that stays hidden for HIDDEN_SECONDS (30 pulses) in a row counts as lost.
                if (++hidden >= HIDDEN_SECONDS * 2) {
                    lost(); return@trail Pulse.END
                }
                bar?.hidden(target.name)
                return@trail Pulse.GO
            }
            hidden = 0
            val spot = target.location
            player.compassTarget = spot
            // Unlike show, this uses full 3D distance, and arrival is within 4 blocks.
            if (spot.distance(player.location) <= ARRIVED + 1.0) {
                seen(player, particle, spot.clone().add(0.0, 2.2, 0.0), 30, 0.4, 0.4, 0.4, 0.02)
                found()
                return@trail Pulse.END
            }
            // The line aims one block above the target's feet, and the column and arrival burst
            // start 2.2 above.
            line(player, spot.clone().add(0.0, 1.0, 0.0), particle)
            if (spot.distance(player.location) <= MARKER)
                column(player, spot.clone().add(0.0, 2.2, 0.0), particle)
            bar?.show(player.location.yaw, spot.x - player.location.x, spot.z - player.location.z,
                    spot.distance(player.location).roundToLong(), target.name,
                    Math.round(spot.y - player.location.y).toInt())
            Pulse.GO
        }
    }

    /** Points the compass back at the first world's spawn once the trail ends. */
    private fun resetCompass(player: Player): () -> Unit = {
        if (player.isOnline) player.compassTarget = player.server.worlds.first().spawnLocation
    }

    /** Builds the trail bar for this player, backed by a Bukkit boss bar in the given color. */
    fun bar(config: Config, player: Player, lang: Lang, color: String? = null): TrailBar? =
        TrailBar.of(config, player.audience, lang, color) { Boss(player, it) }

    /**
     * Starts the pulse, every 10 ticks. It ends when the pulse says so, when the player leaves, or when a
     * newer trail replaces it; the running entry is matched by task identity so an old task never ends a
     * newer trail.
     */
    private fun trail(plugin: Plugin, player: Player, style: Style, bar: TrailBar?, cleanup: () -> Unit = {}, pulse: (Int, Particle) -> Pulse) {
        // Closing the previous trail runs its cleanup and clears its bar before the new task and
        // entry are installed.
        stop(player)
        // spawnParticle below always gets null data, so a style whose particle needs a data value
        // falls back to END_ROD.
        val particle = style.particle.takeIf { it.dataType == Void::class.java } ?: Particle.END_ROD
        val count = intArrayOf(0)
        lateinit var task: BukkitTask
        // Even with a delay of 0 the runnable first runs on a later tick, so task is already
        // assigned when it reads it.
        task = plugin.server.scheduler.runTaskTimer(plugin, Runnable {
            if (player.isOnline) {
                // The count advances only while the player is online, and the first pulse sees 0.
                val now = count[0]++
                if (pulse(now, particle) != Pulse.END) return@Runnable
            }
            end(player, task)
        }, 0L, 10L)
        running[player.uniqueId] = Running(task, bar, cleanup)
    }

    /** Ends this player's trail only if this exact task is still the one installed; otherwise just cancels the task. */
    private fun end(player: Player, task: BukkitTask) {
        // A task from a replaced trail only cancels itself here and leaves the newer entry, its
        // bar and its cleanup alone.
        running[player.uniqueId]?.takeIf { it.task === task }?.let {
            running.remove(player.uniqueId)
            close(it)
        } ?: task.cancel()
    }

    /** Stops the running trail for this player; returns whether there was one. */
    fun stop(player: Player): Boolean {
        val old = running.remove(player.uniqueId) ?: return false
        close(old)
        return true
    }

    private fun close(trail: Running) {
        trail.task.cancel()
        trail.bar?.clear()
        trail.cleanup()
    }

    /** Draws the line from the player's position towards the target. */
    private fun line(player: Player, target: Location, particle: Particle) {
        val feet = player.location
        val world = player.world
        val from = TrailLine.start(feet.x, feet.y, player.eyeLocation.y, feet.z)
        val to = TrailLine.Point(target.x, target.y, target.z)
        // TrailLine is told which blocks are occluding.
        TrailLine.points(from, to) { x, y, z -> world.getBlockAt(x, y, z).type.isOccluding }
                .forEach { seen(player, particle, Location(world, it.x, it.y, it.z), 1, 0.0, 0.0, 0.0, 0.0) }
    }

    private fun column(player: Player, from: Location, particle: Particle) {
        val base = from.clone()
        // Twelve steps of 0.5 draw a column 5.5 blocks tall above its base.
        for (i in 0 until 12) {
            seen(player, particle, base, 1, 0.05, 0.0, 0.05, 0.0)
            base.add(0.0, 0.5, 0.0)
        }
    }

    /** Spawns particles for this player only, forced so they show at long range. */
    private fun seen(player: Player, particle: Particle, at: Location, count: Int, dx: Double, dy: Double, dz: Double, speed: Double) {
        // Passing true forces the particles to show at long range, and they are sent to this
        // player only.
        player.spawnParticle(particle, at, count, dx, dy, dz, speed, null, true)
    }

    private class Boss(private val player: Player, color: String) : TrailBar.Boss {
        /**
         * The name is upper-cased so any case matches. An unknown name gives BLUE instead of
         * failing.
         */
        private val bar = Bukkit.createBossBar("", runCatching { BarColor.valueOf(color.uppercase()) }.getOrDefault(BarColor.BLUE), BarStyle.SOLID)
        override fun show(title: String, progress: Double) {
            bar.setTitle(title)
            bar.progress = progress
            // The player is added only once and only while online, so repeated updates do not
            // re-add them.
            if (player.isOnline && !bar.players.contains(player)) bar.addPlayer(player)
        }
        override fun close() = bar.removeAll()
    }

    /** Trail styles and the particle each one draws with. */
    enum class Style(val particle: Particle) {
        SPARKLE(Particle.END_ROD),
        FLAME(Particle.FLAME),
        SOUL(Particle.SOUL_FIRE_FLAME),
        GLOW(Particle.GLOW),
        MAGIC(Particle.WITCH),
        SPARK(Particle.ELECTRIC_SPARK),
        CHERRY(Particle.CHERRY_LEAVES),
        NOTES(Particle.NOTE),
        HEARTS(Particle.HEART),
        SNOW(Particle.SNOWFLAKE),
        TOTEM(Particle.TOTEM_OF_UNDYING),
        HAPPY(Particle.HAPPY_VILLAGER);

        companion object {
            /** A missing or blank name gives SPARKLE; an unknown one is rejected. */
            fun parse(name: String?): Style = name?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { input ->
                        entries.firstOrNull { it.name.equals(input, true) }
                                ?: throw ToolError("style must be one of ${entries.joinToString { it.name.lowercase() }}")
                    }
                    ?: SPARKLE
        }
    }

    /** How long a hidden target is tolerated before the trail gives up; each hidden pulse is half a second. */
    const val HIDDEN_SECONDS = 15
}
