package chat.allay.core

/**
 * The time a whole request has to get through. Failures that [Retry.passing]
 * accepts are retried with a growing pause until [seconds] have passed since
 * the start or since the last [reached].
 */
class Reach(
    /** How many seconds the request has in total. */
    private val seconds: Long,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** When the current time window started, in milliseconds. */
    private var since: Long = now()

    /** Successive failures so far, for the ever longer pause. */
    private var tries = 0

    /**
     * How many seconds to wait before retrying after [failure], or null when
     * it is not worth retrying or the time is used up.
     */
    fun next(failure: Throwable): Long? {
        if (!Retry.passing(failure)) return null
        // Whole seconds by integer division: with 60 seconds and 61500 ms gone, left is -1.
        val left = seconds - (now() - since) / 1000
        // Past this line at least one second is left, which coerceIn(1, left) needs; a bound below
        // 1 would make it throw.
        if (left <= 0) return null
        val asked = (failure as? ApiErrorException)?.apiError?.retryAfter ?: 0L
        // The pause grows with the tries, honours what the server asked for,
        // and never exceeds the time that is left.
        return maxOf(Retry.pause(++tries), asked).coerceIn(1, left)
    }

    /** Starts the time window afresh after the other side was reached. */
    fun reached() {
        since = now()
        // A fresh window also restarts the pause at 1 second.
        tries = 0
    }
}
