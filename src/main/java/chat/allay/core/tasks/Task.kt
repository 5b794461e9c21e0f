package chat.allay.core.tasks

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A sub-agent's live state: who it is, what it is doing, its inbox of incoming messages and the
 * facts its tools reported.
 */
class Task(
    val id: String,
    val owner: UUID,
    val name: String,
    val kind: Kind,
    val depth: Int,
    val parent: String?,
    /** What this job was raised to do, in the caller's own words. */
    val brief: String,
    val startedAt: Long,
) {
    enum class State(
        val wire: String,
    ) {
        WORKING("working"),

        WAITING("waiting"),

        ASKING("asking"),

        DONE("done"),
    }

    @Volatile var state: State = State.WORKING

    /** What the job is asking, capped at 200 characters; cleared once an answer arrives. */
    @Volatile var question: String? = null

    @Volatile var wakeAt: Long? = null

    @Volatile var waited: Boolean = false

    @Volatile var finished: String? = null

    @Volatile var wakes: Int = 0

    @Volatile var running: Boolean = false

    @Volatile var current: String? = null

    /** Incoming messages, oldest first. */
    val inbox = ConcurrentLinkedDeque<String>()

    /** Reported facts, oldest first; only the last [MAX_RESULTS] are kept. */
    private val results = ConcurrentLinkedQueue<String>()

    @Volatile var nudged: Boolean = false

    @Volatile var retries: Int = 0

    @Volatile var resumed: Boolean = false

    @Volatile var notBefore: Long = 0L

    @Volatile var activeMs: Long = 0L

    @Volatile var scope: SourceScope = SourceScope()

    @Volatile var limits: TaskLimits? = null

    @Volatile var parked: Parked? = null

    @Volatile var offline: Boolean = false

    @Volatile var card: String? = null

    @Volatile var keepUntil: Long? = null

    val done: Boolean get() = state == State.DONE

    /** Takes queued messages, oldest first, joined by newlines, up to [limit] characters; the first one is always taken. */
    fun drain(limit: Int = 2000): String {
        val taken = mutableListOf<String>()
        var chars = 0
        while (true) {
            val head = inbox.peek() ?: break
            // The newline that joins a message to the one before counts as one character; the
            // first message has none.
            val size = head.length + if (taken.isEmpty()) 0 else 1
            // Stops before the limit would be passed, but never before the first message, which is
            // cut to [limit] instead. With limit 10, "abcdef" then "xyz" cost 6 + 4 = 10, so both
            // are taken; a further "q" would cost 2 and stay queued.
            if (taken.isNotEmpty() && chars + size > limit) break
            inbox.poll()
            taken.add(head.take(limit))
            chars += size
        }
        return taken.joinToString("\n").take(limit)
    }

    /** A turn is starting: a message with a line that answers clears the question. */
    fun begin(message: String) {
        // Any line of the message may carry an answer prefix, not only the first.
        if (message.lineSequence().any { line -> ANSWERS.any { line.startsWith(it) } }) question = null
        waited = false
        state = State.WORKING
    }

    /** A turn ended: it asks if prompted or if it said something that is a question or came while not busy; otherwise it waits, unless a question is still open. */
    fun settle(
        said: String?,
        prompted: Boolean,
        busy: Boolean,
    ) {
        // A '?' anywhere in what was said, or anything said while not busy, counts as asking.
        val asks = prompted || (said != null && ('?' in said || !busy))
        if (asks) said?.let { question = it.take(200) }
        // With nothing asked and no question open, a turn that waited or is busy waits; otherwise
        // it asks.
        state = if (asks || question != null) State.ASKING else if (waited || busy) State.WAITING else State.ASKING
    }

    /** Records a tool's result on one line, capped at 300 characters. */
    fun report(fact: String) {
        results.add(oneLine(fact).take(300))
        // Drops the oldest facts until at most [MAX_RESULTS] remain, so a seventh report evicts
        // the first.
        while (results.size > MAX_RESULTS) results.poll()
    }

    /** Reported facts, oldest first. */
    fun results(): List<String> = results.toList()

    /** Replaces the reported facts with the last [MAX_RESULTS] of [reports]. */
    fun restore(reports: List<String>) {
        // Clears first, so old facts never mix with the restored ones.
        results.clear()
        reports.takeLast(MAX_RESULTS).forEach(results::add)
    }

    /** The job's fate with its tools' reported results, capped at 1000 characters. */
    fun outcome(how: String): String =
        buildString {
            append("[sub-agent] «$name» (${kind.wire}, $id) $how")
            val reported = results()
            if (reported.isNotEmpty()) append("\nWhat its tools reported: ").append(reported.joinToString("; "))
        }.take(1000)

    /** Opening for a wake that broke off: [BROKE], the results so far and the message it had woken with, capped at 2000 characters. */
    fun resume(message: String): String =
        buildString {
            append(BROKE)
            val reported = results()
            if (reported.isNotEmpty()) append("\nWhat your tools reported so far: ").append(reported.joinToString("; "))
            if (message.isNotBlank()) append("\nThat wake had woken with:\n").append(message)
        }.take(2000)

    companion object {
        /** Line breaks together with the whitespace around them. */
        private val BREAKS = Regex("\\s*[\\r\\n\\u2028\\u2029]+\\s*")

        // For example, "a \n  b" becomes "a b".
        fun oneLine(text: String): String = text.replace(BREAKS, " ")

        const val MESSAGE_LIMIT = 2000
        private const val MAX_RESULTS = 6

        /** Line prefixes that mark a message as an answer to the open question. */
        private val ANSWERS = listOf("[player]", "[button]", "[job] picking")

        /** First line of [resume]. */
        const val BROKE =
            "[plugin] Your last wake broke off midway, and its tools may have run: read the state again before acting, and never repeat a step whose result you can't see."
    }

    fun title(prefix: String): String = "$prefix: $name"
}
