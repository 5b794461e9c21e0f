package chat.allay.core.tools

/**
 * A compass heading as a step on the x/z plane, listed clockwise from north.
 */
enum class DraftSide(val dx: Int, val dz: Int) {
    /**
     * The clockwise order is load-bearing, because right and turns both read ordinal.
     */
    NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

    /**
     * The index wraps with % 4, so WEST.right is NORTH.
     */
    val right get() = entries[(ordinal + 1) % 4]

    /** Quarter turns clockwise from [NORTH]. */
    val turns get() = ordinal

    companion object {
        /** The side nearest to a yaw in degrees. */
        fun of(yaw: Float): DraftSide {
            // Negative yaws are brought into 0..360 first. For example, -90 becomes 270, which
            // gives EAST; yaw 0 gives SOUTH.
            val degrees = ((yaw % 360) + 360) % 360
            return when {
                degrees >= 315 || degrees < 45 -> SOUTH
                degrees < 135 -> WEST
                degrees < 225 -> NORTH
                else -> EAST
            }
        }
    }
}
