package chat.allay.core.building

/**
 * Groups a placed build by the chunk each of its non-empty blocks lands in, one packed coordinate per
 * block, and packs chunk and block positions into longs.
 */
object Showing {
    /**
     * cz is masked to its low 32 bits so a negative cz does not fill the high half with ones and
     * overwrite cx; chunkZ's toInt restores the sign.
     */
    fun chunk(
        cx: Int,
        cz: Int,
    ): Long = (cx.toLong() shl 32) or (cz.toLong() and 0xFFFFFFFFL)

    fun chunkX(key: Long): Int = (key shr 32).toInt()

    fun chunkZ(key: Long): Int = key.toInt()

    /**
     * x and z keep 26 bits each (-33554432..33554431) and y keeps 12 (-2048..2047); the readers
     * shift a field to the top and back so negatives sign-extend.
     */
    fun spot(
        x: Int,
        y: Int,
        z: Int,
    ): Long = ((x.toLong() and 0x3FFFFFF) shl 38) or ((z.toLong() and 0x3FFFFFF) shl 12) or (y.toLong() and 0xFFF)

    fun spotX(spot: Long): Int = (spot shr 38).toInt()

    fun spotY(spot: Long): Int = ((spot shl 52) shr 52).toInt()

    fun spotZ(spot: Long): Int = ((spot shl 26) shr 38).toInt()

    fun chunks(
        blueprint: Blueprint,
        placement: Placement,
    ): Map<Long, IntArray> {
        val lists = HashMap<Long, IntList>()
        for (y in 0 until blueprint.height) {
            for (z in 0 until blueprint.length) {
                for (x in 0 until blueprint.width) {
                    if (blueprint.empty[blueprint.at(x, y, z)]) continue
                    val (wx, _, wz) = placement.world(blueprint, x, y, z)
                    // shr 4 rounds down, so world x -1 lands in chunk -1, not 0. The stored
                    // positions stay blueprint-local.
                    lists.getOrPut(chunk(wx shr 4, wz shr 4)) { IntList() }.add(Shell.pack(x, y, z))
                }
            }
        }
        return lists.mapValues { it.value.toArray() }
    }

    /**
     * Tracks when each chunk was last sent and how often, to decide when it is due again.
     */
    class Schedule {
        private class Sent(var at: Long, var times: Int)

        private val sent = HashMap<Long, Sent>()
        private val touched = HashSet<Long>()

        companion object {
            /** Waits before resending a chunk after its first and second sends; later sends wait [REFRESH]. */
            val AGAIN = longArrayOf(20, 100)

            /** The wait between sends once [AGAIN] is used up. */
            const val REFRESH = 200L
        }

        /** Whether the chunk should be sent now: it was touched, never sent, or its wait has passed. */
        fun due(
            chunk: Long,
            now: Long,
        ): Boolean {
            if (chunk in touched) return true
            val was = sent[chunk] ?: return true
            // times is at least 1 here: wait 20 after the first send, 100 after the second, then
            // 200. A chunk sent once at 50 is due from 70.
            val wait = AGAIN.getOrNull(was.times - 1) ?: REFRESH
            return now - was.at >= wait
        }

        fun sent(
            chunk: Long,
            now: Long,
        ) {
            touched.remove(chunk)
            val was = sent[chunk]
            if (was == null) sent[chunk] = Sent(now, 1) else was.apply { at = now; times = times + 1 }
        }

        /** Marks a chunk that was already sent as due again. */
        fun touch(chunk: Long) {
            // A chunk never sent is due anyway.
            if (chunk in sent) touched.add(chunk)
        }

        fun forget(chunk: Long) {
            sent.remove(chunk)
            touched.remove(chunk)
        }

        fun forgetAll() {
            sent.clear()
            touched.clear()
        }

        /** The chunks sent so far, in no particular order. */
        val chunks: Set<Long>
            get() = sent.keys
    }

    private class IntList {
        private var items = IntArray(64)
        private var size = 0

        fun add(value: Int) {
            if (size == items.size) items = items.copyOf(size * 2)
            items[size++] = value
        }

        fun toArray(): IntArray = items.copyOf(size)
    }
}
