package chat.allay.core

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException

/**
 * Decides, by the kind of failure, whether a request is tried again and how
 * long to wait before doing so.
 */
object Retry {
    /** How often a request may be tried. */
    const val TIMES = 3

    /** The base wait in seconds. */
    private const val SECONDS = 15L

    /** The longest wait in seconds. */
    private const val MAX_SECONDS = 300L

    /** Error codes that [broke] always treats as a failed request. */
    private val BROKEN = setOf("AI_REQUEST_FAILED", "NETWORK_ERROR", "NO_AI_RESPONSE")

    /**
     * How many seconds to wait before trying [failure]'s request again, or
     * null when it should not be retried: rate limits follow the server's
     * retry-after (5 to 300 seconds), while queue errors, 502 to 504 responses
     * and failed connections wait the base time.
     */
    fun after(failure: Throwable?): Long? {
        val error = (failure as? ApiErrorException)?.apiError
        return when {
            // A missing retry-after waits 15 seconds; 2 becomes 5 and 900 becomes 300.
            error?.code == "RATE_LIMITED" -> (error.retryAfter ?: SECONDS).coerceIn(5, MAX_SECONDS)
            error?.code == "QUEUE_ERROR" -> SECONDS
            // A null status code is not in the range, so it never matches.
            error?.code == "HTTP_ERROR" && error.statusCode in 502..504 -> SECONDS
            // The host could not be reached at all.
            generateSequence(failure) { it.cause }.any { it is ConnectException || it is UnknownHostException } -> SECONDS
            else -> null
        }
    }

    /**
     * Whether [failure] means the request broke on the way: an I/O failure
     * anywhere in its causes, one of the [BROKEN] codes, or a server error.
     */
    fun broke(failure: Throwable?): Boolean {
        val error = (failure as? ApiErrorException)?.apiError
            // Without an API error, only an I/O failure counts.
            ?: return generateSequence(failure) { it.cause }.any { it is IOException }
        return when {
            error.code in BROKEN -> true
            // A null status counts as 0. Unlike passing, 500 and 501 count here, as do
            // AI_REQUEST_FAILED and NO_AI_RESPONSE.
            error.code == "HTTP_ERROR" && (error.statusCode ?: 0) >= 500 -> true
            else -> false
        }
    }

    /**
     * The wait after try [tries]: starting from 15 seconds and tripling with
     * each try, at least [asked] and at most [MAX_SECONDS].
     */
    fun backoff(tries: Int, asked: Long = SECONDS): Long {
        var seconds = SECONDS
        // Tries 1, 2 and 3 give 15, 45 and 135; 4 gives 405, cut to 300. At most four triplings
        // are applied, and tries of 0 or less give 15.
        repeat((tries - 1).coerceIn(0, 4)) { seconds *= 3 }
        // asked raises the wait before the cap, so an asked 600 still yields 300.
        return maxOf(seconds, asked).coerceAtMost(MAX_SECONDS)
    }

    /**
     * Whether [failure] justifies another try: I/O failures, rate limits,
     * queue and network errors, and 502 to 504 responses.
     */
    fun passing(failure: Throwable?): Boolean {
        val error = (failure as? ApiErrorException)?.apiError
            // Without an API error, only an I/O failure counts.
            ?: return generateSequence(failure) { it.cause }.any { it is IOException }
        return when {
            error.code == "RATE_LIMITED" -> true
            error.code == "QUEUE_ERROR" -> true
            error.code == "NETWORK_ERROR" -> true
            error.code == "HTTP_ERROR" && error.statusCode in 502..504 -> true
            else -> false
        }
    }

    /**
     * The pause in seconds before the next try after the [tries]-th:
     * 1, 2, 4, 8, then 15 from the fifth on.
     */
    fun pause(tries: Int): Long = if (tries >= TIMES + 2) SECONDS else 1L shl (tries - 1).coerceAtLeast(0)
}
