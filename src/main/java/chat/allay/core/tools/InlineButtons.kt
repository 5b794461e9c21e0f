package chat.allay.core.tools

/**
 * Buttons written inline in an answer as tags, `[[kind:value|label]]`: `[[point:120 64 -30|the base]]`,
 * `[[recipe:oak_door|Door]]`, `[[enchants|Enchanting]]`. The game turns each [Part.Tag] into a [Button]
 * (`Clicks.Game.check`); a tag it refuses stays as its label.
 */
object InlineButtons {
    /** A piece of an answer. */
    sealed class Part {
        /** Plain answer text. */
        data class Text(val text: String) : Part()

        /** A button of [kind] (`point`, `follow`, `recipe` …) with its [value] in the model's words, shown as [label]. */
        data class Tag(val kind: String, val value: String, val label: String) : Part()
    }

    private val TAG = Regex("""\[\[([a-z_]{1,24})(?::([^|\]\n]{0,200}))?\|([^\]\n]{1,80})]]""")

    /** [text] cut into its text and tags, in order; text without tags is one [Part.Text]. */
    fun parse(text: String): List<Part> = buildList {
        var at = 0
        for (match in TAG.findAll(text)) {
            if (match.range.first > at) add(Part.Text(text.substring(at, match.range.first)))
            val (kind, value, label) = match.destructured
            add(Part.Tag(kind, value.trim(), label.trim()))
            at = match.range.last + 1
        }
        if (at < text.length) add(Part.Text(text.substring(at)))
    }
}
