package chat.allay.core

import chat.allay.core.tasks.Task
import chat.allay.core.tools.Button
import okhttp3.Call
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Everything about one ask, mutable because an adapter polls it to animate a status line.
 *
 * <p>A run is finished normally or by [cancel]. An adapter and the stream loop share it, so the
 * fields another thread reads are volatile or synchronized.
 */
class Run(
    /** Who asked. */
    val asker: Asker,
    /** Ask, askx or task; fixed when the run starts. */
    val mode: Mode,
    /** The language the verbs are taken from. */
    val lang: Lang,
    /** Seconds one verb holds. */
    verbSeconds: Long,
    /** Whether the run is public. */
    val public: Boolean = false,
    /** The task this run belongs to, if any. */
    val task: Task? = null,
) {
    /** How an ask rendered, with its wire name. */
    enum class Mode(val wire: String) {
        /**
         * ASK picks the plain verb list; ASKX and TASK both take the askx verbs.
         */
        ASK("ask"), ASKX("askx"), TASK("task")
    }

    /** When it started, for the elapsed label. */
    val startedAt = System.currentTimeMillis()

    /** The verbs a status line cycles (the mode picks the list). */
    val verbs: Verbs = Verbs(
        verbs = lang.list(if (mode == Mode.ASK) "status.verbs" else "status.askx_verbs"),
        intervalMillis = verbSeconds * 1000,
        seed = startedAt.toInt(),
    )

    /** Where the run is, read to render the status line's middle. */
    @Volatile
    var phase: Phase = Phase.THINKING

    /** The run's id, once the gateway has accepted it. */
    @Volatile
    var runId: String? = null

    /** The live stream, so it can be cut on cancel. */
    @Volatile
    var call: Call? = null

    /** Set when the run is cancelled. */
    @Volatile
    var cancelled: Boolean = false

    /** A random id sent with the request. */
    val requestId: String = UUID.randomUUID().toString()

    /** Whether the gateway made the interaction resumable. */
    @Volatile
    var resumable: Boolean = false

    /** The last SSE id seen, so a retry can resume. */
    @Volatile
    var lastEventId: Long = 0

    /** True while the stream loop is waiting out a retry. */
    @Volatile
    var reconnecting: Boolean = false

    /** Invoked when the run is cancelled, so a loop waiting on it stops too. */
    @Volatile
    var onCancel: (() -> Unit)? = null

    /** The commands registered for this request. */
    @Volatile
    var commands: Protocol.Commands? = null

    /** The tool calls already handled, so a replayed one is not handled twice. */
    val handled: MutableSet<String> =
        java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Whether this run shows a tip. */
    @Volatile
    var tip: Boolean = false

    /** The model that answered, once known. */
    @Volatile
    var model: String? = null

    /** The dollar cost the gateway reports for this run, or 0. */
    @Volatile
    var cost: Double = 0.0

    /** Output tokens read off the deltas as they stream: the baseline, so the readout never sits at zero. */
    private val estimated = AtomicLong()

    /** Input tokens, from the usage frame (a run without one shows none). */
    val input = AtomicLong()

    /** Output tokens, from the usage frame. */
    private val reported = AtomicLong()

    /** What the agent has answered so far. */
    private val answer = StringBuilder()

    /** The other players seen during this run. */
    val others = OtherPlayers()

    /** Buttons collected from `allay.button.v1` content blocks. */
    val buttons: MutableList<Button> = java.util.Collections.synchronizedList(ArrayList())

    /** The mod's expansion tools. */
    @Volatile
    var expansionTools: List<Protocol.ExpansionTool> = emptyList()

    /** Their names by wire tool name. */
    @Volatile
    var expansionNames: Map<String, String> = emptyMap()

    /** Which expansion tools were already announced, so one fires once however often it is called. */
    val announced: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * How long it has run.
     * @return the elapsed time in milliseconds
     */
    val elapsedMillis: Long get() = System.currentTimeMillis() - startedAt

    /**
     * The best count of what the run has produced so far: the larger of what it has typed and what
     * the gateway has reported, so neither a fast run nor a slow network shows an empty readout.
     * @return the output token count
     */
    val output: Long get() = maxOf(estimated.get(), reported.get())

    /**
     * The output tokens the gateway reported, on their own: 0 until it has answered.
     * @return the reported output token count
     */
    val reportedOutput: Long get() = reported.get()

    /** Counts a reasoning delta. It adds to the baseline but never to the answer. */
    fun addReasoning(delta: String) {
        // The phase is left untouched, so reasoning alone never marks the run as answering.
        estimated.addAndGet(estimate(delta))
    }

    /** Counts an answer delta, appending it to the answer and the baseline. */
    fun addText(delta: String): Long = synchronized(answer) {
        // Appending under the lock on answer keeps answer() from reading a half-done append.
        answer.append(delta)
        // The first answer delta moves the phase to ANSWERING; nothing here moves it back.
        phase = Phase.ANSWERING
        // addAndGet returns the updated baseline, which is what addText returns: 7 plus 3 gives
        // 10.
        estimated.addAndGet(estimate(delta))
    }

    /**
     * Records the gateway's usage frame. A second usage frame replaces the figures rather than
     * adding to them.
     * @param inputTokens the input tokens the gateway reported
     * @param outputTokens the output tokens the gateway reported
     */
    fun usage(inputTokens: Long, outputTokens: Long) {
        this.input.set(inputTokens)
        // output takes the larger of this and the baseline, so a reported figure below the
        // estimate never lowers the readout.
        reported.set(outputTokens)
    }

    /** @return the answer so far. */
    fun answer(): String = synchronized(answer) { answer.toString() }

    /** Stops it from outside: closes the live stream and lets go of a retry wait. */
    fun cancel() {
        // The flag is set before the stream is cut and the wait is released, so whatever wakes
        // from either already sees it.
        cancelled = true
        // This is null until a stream is open; then the flag alone records the cancel.
        call?.cancel()
        // This lets go of a loop waiting out a retry; it is null when nothing waits.
        onCancel?.invoke()
    }

    /**
     * (length + 3) / 4 rounds up: 1 to 4 characters count 1, 5 count 2, and an empty delta counts
     * 0.
     */
    private companion object {
        /** Roughly four characters a token, enough for a readout that is only ever an estimate. */
        fun estimate(text: String): Long = ((text.length + 3) / 4).toLong()
    }
}
