package chat.allay.core.tools

import kotlin.math.abs

/** The game's spawn protection. */
object SpawnProtection {
    /**
     * Whether a block [dx], [dz] from the spawn is protected from a player: only while the server
     * has operators, never from an operator, within [radius] blocks on both axes.
     */
    fun covers(hasOperators: Boolean, isOp: Boolean, radius: Int, dx: Int, dz: Int): Boolean =
        hasOperators && !isOp && radius > 0 && maxOf(abs(dx), abs(dz)) <= radius
}
