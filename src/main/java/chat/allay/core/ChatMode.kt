package chat.allay.core

import chat.allay.core.tools.CommandCatalog
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Chat mode: while it is on, what a player writes in chat goes to Allay, routed by its first character (see
 * [Chat.route]). Also the agent's mouth in chat: [say] and [whisper] write for the player.
 */
class ChatMode(
    private val platform: Platform,
    private val locales: Locales,
    private val settings: PlayerSettings,
    /** Asks a routed line as `/ask`, `/askall` (true: the handler's `public`) or `/askx` would. */
    private val ask: (PlayerAudience, String, Run.Mode, Boolean) -> Unit,
    /** How players write on this platform; null while the game is not there. */
    private val voice: () -> Voice?,
) {
    /** How a player writes on the platform. */
    interface Voice {
        /** [player] writes [line] as typed: a chat line, or a command when it starts with `/`. */
        fun chat(player: PlayerAudience, line: String)

        /** Whether [player] may run the command [line], written without its `/`. */
        fun check(player: PlayerAudience, line: String): CommandCatalog.Check
    }

    /** What became of a line written for a player. */
    sealed class Sent {
        /** It went out, to [to] or, when null, to everyone, in [lines] lines. */
        class Out(val to: PlayerAudience?, val lines: Int) : Sent()

        /** Nobody of that name is online to write to. */
        object Nobody : Sent()

        /** The private-message [command] can't be used: [check] says why. */
        class Forbidden(val check: CommandCatalog.Check, val command: String) : Sent()

        /** The chat stopped it after [after] of its [lines] lines. */
        class Refused(val after: Int, val lines: Int) : Sent()
    }

    /** /ask answers since each player joined, which time the chat-mode tip. */
    private val asks = ConcurrentHashMap<UUID, Int>()

    /** The line each player is writing through [say] or [whisper] right now, and whether it was heard. */
    private val writing = ConcurrentHashMap<UUID, Writing>()

    private class Writing(val line: String) {
        @Volatile var heard = false
    }

    fun joined(player: PlayerAudience) {
        asks[player.uuid] = 0
    }

    fun quit(player: UUID) {
        asks -= player
        writing -= player
    }

    /**
     * Routes what a chat-mode player wrote: null when it went to Allay (or nowhere), else the line others see.
     * Lines of players without chat mode, and those [say] writes, pass as they are.
     */
    fun message(player: PlayerAudience, message: String): String? {
        if (writing[player.uuid]?.line == message) return message
        if (!player.can("allay.chat") || !settings.of(player.uuid).chat_mode) return message
        val (route, text) = Chat.route(message)
        if (route == Chat.Route.CHAT) return text.ifEmpty { null }
        if (text.isEmpty()) return null
        // Chat arrives off the main thread; asks start on it, as the commands do. The handler checks the
        // permission of each.
        platform.scheduler.main {
            when (route) {
                Chat.Route.PUBLIC -> ask(player, text, Run.Mode.ASK, true)
                Chat.Route.ASKX -> ask(player, text, Run.Mode.ASKX, false)
                else -> ask(player, text, Run.Mode.ASK, false)
            }
        }
        return null
    }

    /** Counts one /ask of the player; true when the chat-mode tip is due under its answer. */
    fun counts(player: PlayerAudience): Boolean {
        val mine = settings.of(player.uuid)
        if (mine.chat_mode || !mine.hints || !player.can("allay.chat")) return false
        val n = asks.merge(player.uuid, 1, Int::plus)!!
        // The second ask, then every tenth after it.
        return n >= FIRST_TIP && (n - FIRST_TIP) % TIP_EVERY == 0
    }

    /** Turns chat mode on or off; [tell] says so to the player. */
    fun set(player: PlayerAudience, on: Boolean, tell: Boolean = true): Settings {
        val result = settings.update(player.uuid) { it.copy(chat_mode = on) }
        if (tell) locales.of(player).send(player, if (on) "chat_mode.turned_on" else "chat_mode.turned_off")
        return result
    }

    /** Shows or hides the chat-mode tip under answers. */
    fun hints(player: PlayerAudience, on: Boolean, tell: Boolean = true): Settings {
        val result = settings.update(player.uuid) { it.copy(hints = on) }
        if (tell) locales.of(player).send(player, if (on) "chat_mode.hints_on" else "chat_mode.hints_off")
        return result
    }

    /** [mouth] writes [text] in public chat, a line for each of its lines. */
    fun say(mouth: PlayerAudience, text: String): Sent {
        val lines = lines(text, MAX_LINE)
        lines.forEachIndexed { i, line -> if (!write(mouth, line)) return Sent.Refused(i, lines.size) }
        return Sent.Out(null, lines.size)
    }

    /** [mouth] sends [text] to the player called [to] with the private-message command. */
    fun whisper(mouth: PlayerAudience, to: String, text: String): Sent {
        val target = platform.players.firstOrNull { it.name.equals(to.trim(), ignoreCase = true) }
            ?.takeIf { it.uuid != mouth.uuid && platform.visible(mouth, it) } ?: return Sent.Nobody
        val command = "$WHISPER ${target.name}"
        val lines = lines(text, MAX_LINE - command.length - 2)
        val check = voice()?.check(mouth, "$command ${lines.first()}") ?: return Sent.Refused(0, lines.size)
        if (check.verdict != CommandCatalog.Verdict.OK) return Sent.Forbidden(check, WHISPER)
        lines.forEachIndexed { i, line -> if (!write(mouth, "/$command $line")) return Sent.Refused(i, lines.size) }
        return Sent.Out(target, lines.size)
    }

    /**
     * Called for each chat line and command that went out; one of the player's own while [write] runs means
     * it was not stopped.
     */
    fun heard(player: UUID) {
        writing[player]?.heard = true
    }

    /** Writes one line as [mouth]; whether it went out. */
    private fun write(mouth: PlayerAudience, line: String): Boolean {
        val voice = voice() ?: return false
        val writing = Writing(line)
        this.writing[mouth.uuid] = writing
        try {
            voice.chat(mouth, line)
        } finally {
            this.writing.remove(mouth.uuid, writing)
        }
        return writing.heard
    }

    companion object {
        /** The command that sends a private message. */
        const val WHISPER = "msg"

        /** The longest line the chat takes. */
        const val MAX_LINE = 256

        private const val FIRST_TIP = 2
        private const val TIP_EVERY = 10

        private val CODES = Regex("[&§][0-9a-fk-orxA-FK-ORX]")
        private val CONTROL = Regex("[\\p{Cntrl}&&[^\n]]")

        /** [text] without colour codes and control characters (line breaks stay), trimmed. */
        fun clean(text: String): String = CONTROL.replace(CODES.replace(text, ""), "").trim()

        /** The chat lines of [text]: its own lines, cut at [max] characters, none starting with `/`. */
        private fun lines(text: String, max: Int): List<String> =
            clean(text).lines().map { it.trim().trimStart('/').trim() }.filter { it.isNotEmpty() }
                .flatMap { it.chunked(max) }.ifEmpty { listOf("") }
    }
}
