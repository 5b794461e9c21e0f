package chat.allay.core

import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Turns any error into a sentence for the user, taken from the language bundle.
 */
object ErrorHandler {

    /**
     * @param lang the language bundle of the affected player
     * @param zone the zone in which the renewal date is shown; UTC by default
     */
    fun message(lang: Lang, error: Any?, zone: ZoneId = ZoneOffset.UTC): String = when (error) {
        is ApiErrorException -> api(lang, error.apiError, zone)

        is ApiError -> api(lang, error, zone)

        // The bundled text for a known code, errors.other with the error text otherwise.
        is ErrorResponse -> if (lang.has("errors.api.${error.code}")) lang.text("errors.api.${error.code}") else lang.text("errors.other", "message" to error.error)

        is Unreachable -> lang.text("errors.unreachable")

        // Other exceptions are told apart only by their message.
        is Exception -> when {
            // Checked before the network test, so a message naming both a timeout and a connect
            // failure counts as a timeout.
            isTimeout(error) -> lang.text("errors.timeout")
            isNetwork(error) -> lang.text("errors.network")
            else -> lang.text("errors.default")
        }

        else -> lang.text("errors.default")
    }

    private fun api(lang: Lang, error: ApiError, zone: ZoneId): String {
        // Quota spent: names the reset date when there is one.
        if (error.code == "QUOTA_EXCEEDED") {
            // A missing or unformattable reset date falls back to the dateless quota text.
            return BillingDates.format(lang, error.resetsAt, zone)
                ?.let { lang.text("errors.api.QUOTA_EXCEEDED", "date" to it) }
                ?: lang.text("errors.quota_spent")
        }
        // Rate limited: names the wait in seconds when it is known and positive.
        if (error.code == "RATE_LIMITED") {
            // A retryAfter of zero, a negative one or none falls through to the generic 429 text.
            error.retryAfter?.takeIf { it > 0 }?.let { lang.text("errors.api.RATE_LIMITED", "seconds" to it) }?.let { return it }
            return lang.text("errors.http.429")
        }
        // A bundled text for the code wins over the HTTP status.
        if (lang.has("errors.api.${error.code}")) return lang.text("errors.api.${error.code}")
        // An unknown code falls back to its HTTP status, then to the error message.
        val status = error.statusCode
        // For example, an unknown code with status 503 uses errors.http.503 when the bundle has
        // it.
        if (status != null && lang.has("errors.http.$status")) return lang.text("errors.http.$status")
        return lang.text("errors.other", "message" to error.message)
    }

    /** Transport timeouts tell themselves apart from real network errors only in the exception text. */
    private fun isTimeout(error: Exception) = error.message?.let {
        it.contains("timeout", true) || it.contains("SocketTimeoutException", true)
    } ?: false

    private fun isNetwork(error: Exception) = error.message?.let {
        it.contains("ConnectException", true) ||
            it.contains("UnknownHostException", true) ||
            it.contains("NetworkException", true)
    } ?: false
}
