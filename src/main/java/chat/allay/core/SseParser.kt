package chat.allay.core

/**
 * Turns line-oriented SSE into named frames and keeps their `id`s for a retry.
 * A frame's data may span lines, joined with newline; a frame ends at a blank line, and one with
 * no data is not dispatched.
 */
class SseParser(private val onEvent: (name: String, data: String) -> Unit) {
    private var name = "message"
    private val data = StringBuilder()
    private var id: String? = null

    /** The last `id` of a dispatched frame, or null if there was none. */
    var lastId: String? = null
        private set

    /**
     * Takes one line, as read, with a trailing `\r` stripped here. A blank line dispatches the
     * frame; a line starting with `:` is a comment and is skipped.
     * @param raw the line that was read
     */
    fun line(raw: String) {
        val line = raw.removeSuffix("\r")
        when {
            line.isEmpty() -> dispatch()
            line.startsWith(":") -> Unit // a comment: nothing happened, but nothing closed either.
            else -> {
                val field = line.substringBefore(':')
                // Only one leading space is dropped: "data:  x" keeps " x".
                val value = line.substringAfter(':', "").removePrefix(" ")
                when (field) {
                    "event" -> name = value
                    "data" -> {
                        // Newlines go only between data lines, never after the last.
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(value)
                    }
                    "id" -> id = value
                }
            }
        }
    }

    /** Dispatches a frame the end of the stream cut short; an EOF is as good as a blank line. */
    fun end() = dispatch()

    private fun dispatch() {
        if (data.isNotEmpty()) {
            onEvent(name, data.toString())
            // A dispatched frame without an id keeps the earlier lastId.
            id?.let { lastId = it }
        }
        // This resets even when nothing was dispatched, so a dataless frame's event or id never
        // carries into the next.
        name = "message"
        data.setLength(0)
        id = null
    }
}
