package chat.allay.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The server's chat as the gateway's `chat_history` tool reads it: chat lines and chat commands, sent in
 * batches. A speaker who has not agreed to Allay's notice is named by a neutral label ([OtherPlayers]), and only
 * readers who agreed are named at all.
 */
class ChatHistory(
    private val platform: Platform,
    private val service: () -> Service<*>,
    private val scope: CoroutineScope,
    /** Whether the player agreed to Allay's notice. */
    private val agreed: (UUID) -> Boolean,
    /** Whether `chat_history` is on. */
    private val enabled: () -> Boolean,
    /** Told of every line that went out. */
    private val chat: ChatMode,
    private val others: OtherPlayers = OtherPlayers(),
) {
    private val queue = ConcurrentLinkedQueue<Service.HistoryLine>()
    private val sending = AtomicBoolean()

    /** A chat line [speaker] wrote that [readers] got; called off the main thread. */
    fun chat(speaker: PlayerAudience, text: String, readers: List<UUID>) {
        chat.heard(speaker.uuid)
        record(speaker, Legacy.strip(text), readers, command = false)
    }

    /** A command [speaker] ran, without its `/`; only commands that chat are kept. */
    fun command(speaker: PlayerAudience, line: String) {
        chat.heard(speaker.uuid)
        val words = line.trim().split(' ')
        val readers = when (words.first().lowercase().substringAfter(':')) {
            in PUBLIC -> platform.players.map { it.uuid }
            in PRIVATE -> listOfNotNull(speaker.uuid, words.getOrNull(1)?.let { platform.player(it) }?.uuid)
            else -> return
        }
        record(speaker, line.trim(), readers, command = true)
    }

    /** Erases the server's history on the gateway; [done] gets how many lines went, off the main thread. */
    fun reset(done: (Result<Int>) -> Unit) {
        queue.clear()
        scope.launch { done(runCatching { service().resetHistory() }) }
    }

    private fun record(speaker: PlayerAudience, text: String, readers: List<UUID>, command: Boolean) {
        if (!enabled() || text.isBlank()) return
        val known = agreed(speaker.uuid)
        queue += Service.HistoryLine(
            user = speaker.uuid.toString().takeIf { known },
            name = others.label(speaker.uuid, speaker.name, known),
            text = text,
            readers = readers.filter(agreed).map(UUID::toString),
            command = command,
        )
        // One batch at a time, gathered for a few seconds.
        if (sending.compareAndSet(false, true)) scope.launch {
            delay(BATCH_MS)
            sending.set(false)
            val lines = generateSequence { queue.poll() }.toList()
            if (lines.isNotEmpty()) runCatching { service().history(lines) }.onFailure {
                platform.log.warning("Couldn't send ${lines.size} lines of chat history: " +
                    ((it as? ApiErrorException)?.apiError?.code ?: it.javaClass.simpleName))
            }
        }
    }

    private companion object {
        const val BATCH_MS = 5000L

        /** Commands whose words everyone reads. */
        val PUBLIC = setOf("me", "say")

        /** Commands whose words go to the player named first. */
        val PRIVATE = setOf("msg", "tell", "w", "whisper")
    }
}
