package chat.allay.core

import java.util.Locale

/**
 * The live *working* status line: the spinner glyph, then an animated verb, then the elapsed seconds
 * and the input and output token counts.
 *
 * The plugin supplies the verb; this class picks the word to show (the verb, *answering* once the
 * output flows, or *reconnecting*) and fills the `status.line` template of [Lang].
 */
class StatusFormat(private val lang: Lang) {

    /**
     * @param spinner        the glyph ticking in front
     * @param verb           the animated word in use
     * @param phase          which half of the turn we are on
     * @param elapsedSeconds seconds the turn has been running
     * @param input          tokens the model has read so far
     * @param output         tokens produced so far
     * @param reconnecting   the stream is reconnecting; shows the reconnecting word instead of the verb
     */
    fun line(
        spinner: String,
        verb: String,
        phase: Phase,
        elapsedSeconds: Long,
        input: Long,
        output: Long,
        reconnecting: Boolean = false,
    ): String {
        // Reconnecting takes precedence over the phase, so a reconnect during answering still
        // shows the reconnecting word and the plugin's verb is dropped.
        val word = when {
            reconnecting -> lang.text("status.reconnecting")
            phase == Phase.ANSWERING -> lang.text("status.answering")
            else -> verb
        }
        return lang.text("status.line",
            "spinner" to spinner,
            "verb" to word,
            "seconds" to elapsedSeconds,
            "input" to compact(input),
            "output" to compact(output),
            // the raw output count, capped at 1000
            "tokens" to output.coerceAtMost(1_000L))
    }

    companion object {
        /** `120` → `120`, `4_900` → `4.9k`, `15_200` → `15k`. */
        fun compact(n: Long): String = when {
            // From 10_000 up, integer division truncates, so 15_999 shows as "15k".
            n < 1_000L -> "$n"
            // Locale.ROOT keeps the decimal separator a dot whatever the server locale is, so
            // 4_900 gives "4.9k" and never "4,9k".
            n < 10_000L -> "${"%.1f".format(Locale.ROOT, n / 1000.0)}k"
            else -> "${n / 1000}k"
        }
    }
}
