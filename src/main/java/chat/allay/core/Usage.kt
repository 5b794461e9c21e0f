package chat.allay.core

import java.io.File
import java.util.UUID
import java.util.logging.Logger

/**
 * Usage volume: the running [Tally] and the persistent [UsageBook].
 */
class Usage(folder: File, log: Logger) {

    val tally = Tally()
    val book = UsageBook(folder, log)

    /**
     * Called for every finished run: books it into the tally and the book. [command] is the kind of ask;
     * null for an agent's wake, which counts no question.
     */
    fun ran(player: UUID?, run: Run, command: Asked?, answeredMillis: Long?) {
        val input = run.input.get()
        val output = run.reportedOutput
        // Both stores receive the same snapshot of input, output and cost, so the tally and the
        // book agree on every run.
        tally.ran(command?.key, input, output, run.cost, answeredMillis)
        book.ran(player, command?.key, input, output, run.cost, answeredMillis)
    }

    /** Books a language decision into the tally; nobody is named. */
    fun picked(code: String, source: String) = tally.picked(code, source)

    /**
     * Only the book holds per-player records. The tally is never keyed by player, so it has
     * nothing to forget.
     */
    fun forget(player: UUID) = book.forget(player)
}
