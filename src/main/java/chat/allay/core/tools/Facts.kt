package chat.allay.core.tools

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Small facts about the world the tools report: directions, day and moon phases, places. */
object Facts {
    /** The eight directions, clockwise from north; keys under `directions.*`. */
    private val DIRECTIONS = listOf("north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west")

    /** The direction of a step [dx], [dz] on the map, north being −z. */
    fun direction(dx: Double, dz: Double): String {
        val degrees = Math.toDegrees(atan2(dx, -dz))
        return DIRECTIONS[((degrees / 45).roundToInt() % 8 + 8) % 8]
    }

    /** [value] to one decimal. */
    fun round1(value: Double): Double = Math.round(value * 10) / 10.0

    /** The part of the day at [time] (ticks, 0 at sunrise); keys under `phases.*`. */
    fun dayPhase(time: Long): String = when (((time % 24000) + 24000) % 24000) {
        in 0 until 1000 -> "sunrise"
        in 1000 until 5000 -> "morning"
        in 5000 until 7000 -> "noon"
        in 7000 until 11000 -> "afternoon"
        in 11000 until 13000 -> "sunset"
        in 17000 until 19000 -> "midnight"
        in 23000 until 24000 -> "sunrise"
        else -> "night"
    }

    /** The moon's phase on the day of [fullTime]. */
    fun moonPhase(fullTime: Long): String = listOf(
        "full_moon", "waning_gibbous", "last_quarter", "waning_crescent",
        "new_moon", "waxing_crescent", "first_quarter", "waxing_gibbous",
    )[(((fullTime / 24000) % 8 + 8) % 8).toInt()]

    /** A plugin's or pack's description made short: plain, its first line, at most 120 characters; null when blank. */
    fun shortDescription(text: String): String? {
        val line = Catalog.plain(text).lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        return if (line.length <= 120) line else line.take(119).trimEnd() + "…"
    }

    /** Puts a place's coordinates, its distance and direction from [fromX], [fromZ]. */
    fun place(out: JsonObjectBuilder, x: Int, y: Int?, z: Int, fromX: Double, fromZ: Double) {
        out.put("x", x)
        y?.let { out.put("y", it) }
        out.put("z", z)
        val dx = x + 0.5 - fromX
        val dz = z + 0.5 - fromZ
        out.put("distance", hypot(dx, dz).roundToLong())
        out.put("direction", direction(dx, dz))
    }
}
