package chat.allay.core.tools

import chat.allay.core.Lang
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A short, plain label for one tool call, made for the player rather than
 * the model. The label is built from the arguments that are present and
 * looked up as a language key. Tools without an entry fall back to a
 * neutral line.
 */
object ToolLabels {

    /** "tools.<name>" key for a tool, falling back to a neutral line. */
    fun label(
        lang: Lang,
        name: String,
        args: JsonObject?,
        items: (String) -> String? = { null },
    ): String {
        // A missing argument object is treated as empty, so only the neutral or tool-level keys
        // can match.
        val all = args ?: emptyMap()
        val plain = buildList {
            for ((key, element) in all) {
                // Objects, arrays and JSON null are left out of the plain values.
                val text = (element as? JsonPrimitive)?.contentOrNull ?: continue
                // Item keys show the looked-up name when one exists; every value is cut to 60
                // characters.
                add(key to shown(items, key, text).take(60))
            }
        }
        val listed = buildList {
            for ((many, one) in LISTS) {
                val list = (args?.get(many) as? JsonArray)?.mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull?.let { text -> shown(items, many, text) }
                } ?: continue
                // An "items" array lands under "item"; an empty array adds nothing, so a plain
                // "item" stays.
                if (list.isNotEmpty()) add(one to list.joinToString().take(60))
            }
        }
        // Joined lists take the place of a plain argument with the same name.
        val values = plain.filter { (key, _) -> listed.none { it.first == key } } + listed
        val action = values.toMap()["action"]?.lowercase()
        // Most specific key first: the action, then an argument, then the tool itself.
        val candidates = buildList {
            if (action != null) add("tools.$name.$action")
            // Every argument name is tried, in argument order, even ones whose value was skipped
            // above.
            for (key in all.keys) add("tools.$name.by_$key")
            // With no action, "list" stands in as the action.
            add("tools.$name.${action ?: "list"}")
            add("tools.$name")
        }
        val text = candidates.firstOrNull { lang.has(it) }
            ?.let { lang.text(it, *values.toTypedArray()) }
            ?: lang.text("tool_lines.unknown", "name" to name)
        // Placeholders the chosen text had no value for are dropped, so "{count}" becomes empty.
        return text.replace(Regex("\\{\\w+}"), "")
    }

    private val LISTS = mapOf("items" to "item", "queries" to "query")
    private val ITEMS = setOf("item", "items")
    private fun shown(items: (String) -> String?, key: String, value: String) =
        if (key in ITEMS) items(value) ?: value else value
}
