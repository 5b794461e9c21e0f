package chat.allay.core.building

/**
 * Finds the non-empty blocks of a blueprint that have at least one side not covered by an opaque block.
 * Positions outside the blueprint count as open.
 *
 * Positions are packed into one int: x in the top 11 bits, z in the next 11 and y in the low 10.
 */
object Shell {
    fun of(
        blueprint: Blueprint,
        opaque: BooleanArray,
    ): IntArray {
        val out = IntArrayList()
        for (y in 0 until blueprint.height) {
            for (z in 0 until blueprint.length) {
                for (x in 0 until blueprint.width) {
                    val block = blueprint.at(x, y, z)
                    if (blueprint.empty[block]) continue
                    val buried =
                        hides(blueprint, opaque, x + 1, y, z) &&
                            hides(blueprint, opaque, x - 1, y, z) &&
                            hides(blueprint, opaque, x, y + 1, z) &&
                            hides(blueprint, opaque, x, y - 1, z) &&
                            hides(blueprint, opaque, x, y, z + 1) &&
                            hides(blueprint, opaque, x, y, z - 1)
                    if (!buried) out.add(pack(x, y, z))
                }
            }
        }
        return out.toArray()
    }

    private fun hides(
        blueprint: Blueprint,
        opaque: BooleanArray,
        x: Int,
        y: Int,
        z: Int,
    ): Boolean {
        // Out of bounds counts as open, so every non-empty block on the blueprint's outer faces is
        // returned.
        if (x !in 0 until blueprint.width || y !in 0 until blueprint.height || z !in 0 until blueprint.length) return false
        return opaque[blueprint.at(x, y, z)]
    }

    /**
     * Round-trips only for x and z in 0..2047 and y in 0..1023; larger values spill into the next
     * field. Example: pack(1, 2, 3) = 2097152 + 2048 + 3 = 2099203.
     */
    fun pack(
        x: Int,
        y: Int,
        z: Int,
    ): Int = (x shl 21) or (z shl 10) or y

    /**
     * Uses ushr, not shr, so an x of 1024 or more, which sets the sign bit, unpacks as positive.
     */
    fun x(packed: Int): Int = packed ushr 21

    fun y(packed: Int): Int = packed and 0x3FF

    fun z(packed: Int): Int = (packed ushr 10) and 0x7FF

    private class IntArrayList {
        private var items = IntArray(1024)
        private var size = 0

        fun add(value: Int) {
            if (size == items.size) items = items.copyOf(size * 2)
            items[size++] = value
        }

        fun toArray(): IntArray = items.copyOf(size)
    }
}
