package chat.allay.core.tools


/**
 * Helpers for laying out a draft.
 */
object Drafting {

    /** The `key=value` pairs inside the brackets of a block state string such as
     *  `oak_stairs[facing=north,half=top]`; empty when there are none. */
    fun states(text: String): Map<String, String> = text
        .substringAfter('[', "")
        .substringBefore(']')
        .split(',')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    /** The world position of [cell], measured from [corner] with [facing] as forward. */
    fun place(corner: Triple<Int, Int, Int>, facing: DraftSide, cell: DraftCell): Triple<Int, Int, Int> {
        // A cell's right offset steps toward the side clockwise of facing. For example, facing
        // NORTH from (0,64,0), the cell right=2, up=1, forward=3 lands at (2,65,-3).
        val r = facing.right
        return Triple(
            corner.first + r.dx * cell.right + facing.dx * cell.forward,
            corner.second + cell.up,
            corner.third + r.dz * cell.right + facing.dz * cell.forward,
        )
    }
}
