package chat.allay.core.tools

/** How long a trail runs: it is asked on every pulse (two a second) and ends the trail by saying false. */
class TrailClock private constructor(private val pulses: Int) {
    private var count = 0

    /** One more pulse, [distance] blocks from the end; false once the time is up. */
    @Suppress("UNUSED_PARAMETER")
    fun tick(distance: Double): Boolean = ++count <= pulses

    companion object {
        /** A trail that runs [seconds] seconds. */
        fun fixed(seconds: Int): TrailClock = TrailClock(seconds.coerceAtLeast(1) * 2)
    }
}
