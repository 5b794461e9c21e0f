package chat.allay.core.tools

import kotlin.collections.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Written books kept per player, in memory only. Only the newest [keep] per
 * player are retained; the oldest are evicted first.
 */
class Books(private val keep: Int = 10) {

    // Oldest first. Each deque is guarded by its own monitor.
    private val players = ConcurrentHashMap<UUID, ArrayDeque<WrittenBook>>()

    /** Stores [text] as a fresh book, evicting the oldest past [keep]. */
    fun add(player: UUID, title: String, text: String): WrittenBook {
        // computeIfAbsent is atomic, so concurrent first adds for a player share one deque.
        val shelf = players.computeIfAbsent(player) { ArrayDeque() }
        return synchronized(shelf) {
            // pick an id that no book on this shelf already uses
            val id = generateSequence(ReminderBook::shortId).first { candidate -> shelf.none { it.id == candidate } }
            val book = WrittenBook(id, title, paginate(text))
            shelf.addLast(book)
            // With keep 10, the eleventh add drops the oldest book, so the shelf never holds more
            // than keep after this.
            while (shelf.size > keep) shelf.removeFirst()
            book
        }
    }

    /** The player's still-kept book by id, or null if unknown or evicted. */
    fun find(player: UUID, id: String): WrittenBook? {
        val shelf = players[player] ?: return null
        synchronized(shelf) { return shelf.firstOrNull { it.id == id } }
    }

    fun forget(player: UUID) {
        players.remove(player)
    }

    companion object {
        /** Character budget per page. */
        const val PAGE_CHARS = 230

        /** Rows per page; a row is estimated at 19 chars. */
        const val PAGE_LINES = 13

        /** Pages kept per book; anything past this is dropped. */
        const val MAX_PAGES = 50

        /**
         * Greedy word-wrap into pages of at most [PAGE_CHARS] chars and about
         * [PAGE_LINES] rows. Each '\n' in the input starts a new paragraph;
         * text past [MAX_PAGES] is dropped.
         */
        fun paginate(text: String): List<String> {
            val pages = mutableListOf<String>()
            val page = StringBuilder()
            var lines = 0

            fun flush() {
                // Blank pages are skipped, and trimEnd drops the trailing row break.
                if (page.isNotBlank()) pages.add(page.toString().trimEnd())
                page.clear()
                lines = 0
            }

            // carriage returns are dropped so CRLF input splits like LF
            for (paragraph in text.replace("\r", "").trim().split("\n")) {
                val words = paragraph.split(" ").filter { it.isNotEmpty() }
                // an empty paragraph is still one row
                val needed = maxOf(1, (paragraph.length + 18) / 19)
                // start the paragraph on a fresh page if it would overflow
                // the open one, unless it is too tall to fit any page
                if (lines > 0 && (
                        lines + needed > PAGE_LINES ||
                            page.length + paragraph.length + 1 > PAGE_CHARS) &&
                    needed <= PAGE_LINES
                ) {
                    flush()
                }
                for (word in words) {
                    // move to a new page when the word would overflow this one
                    if (page.length + word.length + 1 > PAGE_CHARS) flush()
                    // A space separates words except at page start or right after a row break.
                    if (page.isNotEmpty() && !page.endsWith("\n")) page.append(' ')
                    page.append(word)
                }
                page.append('\n')
                lines += needed
                // A full page closes now so the next paragraph starts on a fresh one.
                if (lines >= PAGE_LINES) flush()
            }
            flush()
            // Empty or blank text still yields one empty page.
            return pages.take(MAX_PAGES).ifEmpty { listOf("") }
        }
    }
}
