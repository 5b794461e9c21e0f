package chat.allay.core

/**
 * Where delayed and main-thread work runs.
 */
interface Scheduler {
    /** @return true when on the server main thread. */
    val onMain: Boolean

    /** Runs a block on the server main thread. */
    fun main(block: () -> Unit)

    /** Delays a block by a number of milliseconds. */
    fun later(delay: Long, block: () -> Unit): AutoCloseable

    /** Repeats a block with a delay between runs. */
    fun every(delay: Long, period: Long, onMain: Boolean = false, block: () -> Unit): AutoCloseable

    /** Runs a block and returns its result. */
    fun <T> call(delay: Long, block: () -> T): T
}
