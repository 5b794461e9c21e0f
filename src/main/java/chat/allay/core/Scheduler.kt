package chat.allay.core

/**
 * Where delayed and main-thread work runs.
 */
interface Scheduler {
    /** @return true when on the server main thread. */
    val onMain: Boolean

    /** Runs a block on the server main thread. */
    fun main(block: () -> Unit)

    /** Delays a block by a number of ticks. */
    fun later(delay: Long, block: () -> Unit): AutoCloseable

    /** Repeats a block every [period] ticks after [delay] ticks, off the main thread when [async]. */
    fun every(delay: Long, period: Long, async: Boolean = false, block: () -> Unit): AutoCloseable

    /** Runs a block on the main thread and returns its result, waiting at most [seconds] seconds. */
    fun <T> call(seconds: Long, block: () -> T): T
}
