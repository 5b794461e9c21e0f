/*
 * Defines one chat tool, send_message, and exposes it through all. The tool first requires an
 * asker and rejects automation tasks. It then checks the text and the run's message count, and
 * routes the text to say when no recipient is given or to whisper otherwise. Each ChatMode.Sent
 * result becomes either output or a ToolError. The counter context.sent is shared across calls in
 * a run: it is read before sending and goes up only once something went out.
 */
package chat.allay.core.tools

import chat.allay.core.ChatMode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Chat tools for the asking player's agent: [send] writes a public chat line or whispers to one
 * player, at most [PER_RUN] messages an answer and [MAX_TEXT] characters a message.
 */
object ChatTools {
    const val PER_RUN = 3
    const val MAX_TEXT = 1024

    private val send = object : ClientTool<ToolScope> {
        override val name = "send_message"

        override fun run(context: ToolScope, args: JsonObject): ToolOutput {
            val mouth = context.requireAsker()
            if (context.task != null) throw ToolError("an automation agent can't write to the chat")

            // The text is cut to MAX_TEXT characters before any check, so longer input goes out
            // shortened rather than being refused.
            val text = args.string("text")?.take(MAX_TEXT) ?: throw ToolError("pass the text to send")
            // Only the cleaned form is tested here; text that cleans down to nothing counts as
            // missing, while the uncut raw text is what gets sent.
            if (ChatMode.clean(text).isEmpty()) throw ToolError("pass the text to send")
            val to = args.string("to")
            // A public line starting with "/" would read as a command.
            if (to == null && ChatMode.clean(text).startsWith("/")) {
                throw ToolError("a chat line can't start with /")
            }
            // With PER_RUN at 3, a fourth call in the same run throws here before anything is
            // sent.
            if (context.sent.get() >= PER_RUN) {
                throw ToolError("$PER_RUN messages an answer at most; offer a say button for more")
            }

            val chat = context.services.chat
            val l = context.lang
            return when (val r = if (to == null) chat.say(mouth, text) else chat.whisper(mouth, to, text)) {
                is ChatMode.Sent.Out -> {
                    context.sent.incrementAndGet()
                    val dest = r.to
                    ToolOutput(buildJsonObject {
                        put("sent", true)
                        put("channel", if (dest == null) "public" else "private")
                        if (dest != null) put("to", dest.name)
                        // The line count is reported only when the message went out split over
                        // more than one line.
                        if (r.lines > 1) put("lines", r.lines)
                    },
                    if (dest == null) l.text("summary.sent_chat")
                    else l.text("summary.sent_to", "name" to dest.name))
                }

                ChatMode.Sent.Nobody -> throw ToolError("nobody called $to is online to write to")

                is ChatMode.Sent.Forbidden -> throw ToolError(when (r.check.verdict) {
                    CommandCatalog.Verdict.UNKNOWN ->
                        "this server has no /${r.command} for private messages; offer a say button instead"
                    CommandCatalog.Verdict.FORBIDDEN ->
                        "${mouth.name} may not use /${r.command} here, so nothing went out"
                    else -> "/${r.command} wouldn't take this message (${r.check.detail ?: "a syntax error"}); " +
                        "nothing went out"
                })

                is ChatMode.Sent.Refused -> {
                    // Part of it already went out, so it counts as a sent message.
                    if (r.after > 0) context.sent.incrementAndGet()
                    throw ToolError((if (r.after > 0) "${r.after} of its ${r.lines} lines went out, then " else "") +
                        "the chat refused it: a mute, a chat filter, or an anti-spam stopped it, " +
                        "and told the player why. Say so; don't send it again")
                }
            }
        }
    }

    val all: List<ClientTool<ToolScope>> = listOf(send)
}
