package chat.allay.core

/**
 * An error the gateway answered with, as [ErrorParser] reads it from a body or the client makes it
 * (`HTTP_ERROR`, `PARSE_ERROR`, `LICENSE_FILE_BROKEN`). It travels as [ApiErrorException].
 */
data class ApiError(
    /** The machine code, such as `RATE_LIMITED` or `QUOTA_EXCEEDED`. */
    val code: String,
    /** The gateway's own words; may be empty. */
    val message: String,
    /** The HTTP status it came with, if it came over HTTP. */
    val statusCode: Int? = null,
    /** When a spent quota refills, as an ISO instant. */
    val resetsAt: String? = null,
    /** Seconds the gateway asks to wait before another try. */
    val retryAfter: Long? = null,
)

/**
 * The older string form of an error body, `{"error":"…","code":"…"}`.
 */
data class ErrorResponse(val code: String, val error: String)

/**
 * The gateway could not be reached within the time a request has ([Reach]). Not an I/O failure,
 * so nothing retries it again.
 */
class Unreachable(cause: Throwable? = null) : Exception("the gateway could not be reached", cause)
