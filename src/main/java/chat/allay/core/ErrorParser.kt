package chat.allay.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.Response

/**
 * Turns API error bodies into [ApiError]. A body is accepted when it is a JSON
 * object whose `error` is either an object with a string `code` (plus optional
 * `message`, `resets_at` and string-or-number `retry_after`) or a string with
 * a string `code` at the top level. Anything else, including malformed or empty
 * JSON, falls back to a generic HTTP error — never a crash.
 */
internal class ErrorParser {
    private val json = Json { ignoreUnknownKeys = true }

    fun parseErrorFromResponse(response: Response): ApiError {
        // Reading the body can throw; a failed read is treated like an empty body, so the generic
        // HTTP error is returned.
        val bodyString = runCatching { response.body.string() }.getOrNull()

        val error = if (bodyString.isNullOrBlank()) {
            createHttpError(response)
        } else {
            parse(bodyString, response.code) ?: createHttpError(response)
        }

        // `Retry-After` header, if not already populated from the body's
        // `retry_after` field.
        if (error.retryAfter == null) {
            // Only a whole number of seconds is used; an HTTP-date value gives null and is
            // ignored.
            val headerValue = response.header("Retry-After")?.trim()?.toLongOrNull()
            if (headerValue != null) {
                // A value from the body takes priority, so the header is applied only when the
                // body gave none.
                return error.copy(retryAfter = headerValue)
            }
        }
        return error
    }

    /**
     * Parse the `{"error": {"code": ..., "message": ...}}` /
     * `{"error": "...", "code": ...}` shapes used for API errors.
     *
     * Returns `null` if the body isn't a JSON object of one of those shapes
     * with a string `code`, so the caller can fall back to [createHttpError].
     */
    fun parse(body: String, statusCode: Int?): ApiError? = try {
        // A body that is not a JSON object throws here and yields null.
        val root = json.parseToJsonElement(body).jsonObject
        val errorElement = root["error"]
        when (errorElement) {
            is JsonObject -> {
                val code = errorElement.text("code") ?: return null
                val message = errorElement.text("message").orEmpty()
                val resetsAt = errorElement.text("resets_at")
                // `retry_after` may be a JSON number or a numeric string.
                val retryAfter = (errorElement["retry_after"] as? JsonPrimitive)?.let { prim ->
                    prim.longOrNull ?: prim.contentOrNull?.toDoubleOrNull()?.toLong()
                }
                // A string retry_after is truncated, so "2.9" becomes 2.
                ApiError(
                    code = code,
                    message = message,
                    statusCode = statusCode,
                    resetsAt = resetsAt,
                    retryAfter = retryAfter,
                )
            }
            is JsonPrimitive -> {
                // In the string form, code is read from the top level, not from error.
                val code = root.text("code") ?: return null
                ApiError(
                    code = code,
                    message = errorElement.content,
                    statusCode = statusCode,
                )
            }
            else -> null
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * JSON null counts as absent; a number comes back as its text, so 404 gives "404".
     */
    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull

    private fun createHttpError(response: Response): ApiError = ApiError(
        code = "HTTP_ERROR",
        message = "HTTP ${response.code}: ${response.message}",
        statusCode = response.code,
    )
}
