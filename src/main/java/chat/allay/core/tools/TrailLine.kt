package chat.allay.core.tools

import kotlin.math.floor
import kotlin.math.sqrt

/** The particles of a trail's line: from the player's chest towards the target, up to the first solid block. */
object TrailLine {
    /** One point in the world. */
    data class Point(val x: Double, val y: Double, val z: Double)

    /** Blocks between two particles. */
    private const val STEP = 0.5

    /** The line starts this far ahead, so it doesn't cover the player's view. */
    private const val AHEAD = 1.5

    /** The line reaches this far at most. */
    private const val REACH = 24.0

    /** Where the line starts for a player at [x], [z] with feet at [feetY] and eyes at [eyeY]: chest height. */
    fun start(x: Double, feetY: Double, eyeY: Double, z: Double): Point = Point(x, feetY + (eyeY - feetY) * 0.7, z)

    /** The particle spots from [from] towards [to], stopping before the first block [occluding] says is solid. */
    fun points(from: Point, to: Point, occluding: (Int, Int, Int) -> Boolean): List<Point> {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val dz = to.z - from.z
        val length = sqrt(dx * dx + dy * dy + dz * dz)
        if (length < AHEAD) return emptyList()
        val points = mutableListOf<Point>()
        var at = AHEAD
        while (at <= minOf(length, REACH)) {
            val point = Point(from.x + dx * at / length, from.y + dy * at / length, from.z + dz * at / length)
            if (occluding(floor(point.x).toInt(), floor(point.y).toInt(), floor(point.z).toInt())) break
            points += point
            at += STEP
        }
        return points
    }
}
