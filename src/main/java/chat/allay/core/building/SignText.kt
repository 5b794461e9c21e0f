package chat.allay.core.building

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extracts the plain text of a sign line, which may be stored as a JSON text component:
 * - an object: the text of its `text` field, then that of its `extra`
 * - an array: its elements in order
 * - a string: the text as is
 * - any other primitive: nothing
 * Colors, styles and translation keys are dropped.
 */
object SignText {
    /**
     * A line beginning with `{`, `[` or `"` is parsed as JSON; any other line, or one that fails to parse,
     * is returned unchanged.
     */
    fun plain(line: String): String {
        val text = line.trim()
        // Returns the original, untrimmed line, and plain text skips the parse.
        if (text.isEmpty() || text[0] !in "{[\"") return line
        // A parse failure yields the line unchanged, so text like [sic] stays readable.
        val json = runCatching { Json.parseToJsonElement(text) }.getOrNull() ?: return line
        return text(json, 0)
    }

    // Nesting deeper than 32 levels contributes nothing.
    private fun text(
        json: JsonElement,
        depth: Int,
    ): String {
        // Stops descending past depth 32, keeping recursion bounded however deep the input nests.
        if (depth > 32) return ""
        // Example: {"text":"a","extra":[{"text":"b"},"c"]} gives abc; numbers, booleans and null
        // give nothing.
        return when (json) {
            is JsonPrimitive -> if (json.isString) json.content else ""
            is JsonArray -> json.joinToString("") { text(it, depth + 1) }
            is JsonObject -> (json["text"]?.let { text(it, depth + 1) }.orEmpty()) + (json["extra"]?.let { text(it, depth + 1) }.orEmpty())
        }
    }
}
