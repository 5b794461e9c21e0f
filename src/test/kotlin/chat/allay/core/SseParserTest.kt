/*
 * Feeds lines one at a time into SseParser and records each dispatched pair of event name and
 * data. The tests check how a blank line ends a frame, what carries over between frames and what
 * end() flushes.
 */
package chat.allay.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SseParserTest {
    private fun parse(vararg lines: String): Pair<List<Pair<String, String>>, SseParser> {
        val frames = mutableListOf<Pair<String, String>>()
        val parser = SseParser { name, data -> frames += name to data }
        lines.forEach(parser::line)
        return frames to parser
    }

    @Test
    fun `frames join data lines, skip comments and keep the last id`() {
        // Two data lines join with a newline, and only the first space after the colon is dropped,
        // giving "a\n b". The ": ping" comment line is skipped, and the trailing \r is removed. A
        // frame with no event line is named message.
        val (frames, parser) = parse("id: 1", "event: text", "data: a", "data:  b", ": ping", "", "data: c\r", "")
        assertEquals(listOf("text" to "a\n b", "message" to "c"), frames)
        assertEquals("1", parser.lastId)
    }

    @Test
    fun `a dataless frame is not sent and its id and event do not carry on`() {
        // Without a blank line after "data: y", nothing is dispatched until end() flushes the
        // pending frame.
        val (frames, parser) = parse("event: x", "id: 7", "", "data: y")
        assertEquals(emptyList(), frames)
        assertNull(parser.lastId)
        parser.end()
        assertEquals(listOf("message" to "y"), frames)
    }
}
