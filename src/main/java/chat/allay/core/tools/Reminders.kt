package chat.allay.core.tools

import chat.allay.core.Cue
import chat.allay.core.Effects
import chat.allay.core.Legacy
import chat.allay.core.Locales
import chat.allay.core.Platform
import chat.allay.core.PlayerAudience
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Every player's pending reminders, a [ReminderBook] each, in memory only. A reminder that comes due rings for
 * the player, if online, and tells them its text.
 */
class Reminders(
    private val platform: Platform,
    private val locales: Locales,
    /** How many reminders one player may hold at once. */
    private val max: () -> Int,
    /** The current sound cues, if any. */
    private val effects: () -> Effects?,
) {
    private val books = ConcurrentHashMap<UUID, ReminderBook>()

    /** The player's reminders. */
    fun of(player: UUID): ReminderBook = books.computeIfAbsent(player) { ReminderBook(max) }

    /** Reminds the player of [text] in [seconds]; throws [ToolError] when the player holds too many. */
    fun add(player: UUID, text: String, seconds: Long): ReminderBook.Reminder {
        val book = of(player)
        return book.add(text, System.currentTimeMillis() + seconds * 1000) { id ->
            // 20 ticks a second.
            platform.scheduler.later(seconds * 20) { fire(player, book, id, text) }.let { task -> { task.close() } }
        }
    }

    /** How many reminders are pending across all players. */
    fun pending(): Int = books.values.sumOf { it.list().size }

    /** Calls off the player's reminders and drops their book. */
    fun forget(player: UUID) {
        books.remove(player)?.cancelAll()
    }

    private fun fire(player: UUID, book: ReminderBook, id: String, text: String) {
        book.fired(id)
        // A player who has left misses it.
        ring(platform.player(player) ?: return, "reminders.fired", text)
    }

    /** Rings for [audience] and tells them [text] in the line [key] (`{text}`); also for a ping. */
    fun ring(audience: PlayerAudience, key: String, text: String) {
        effects()?.play(audience, Cue.REMINDER, 1f, 1f)
        audience.send(Legacy.withText(locales.of(audience).text(key, "text" to "\u0000"), text))
    }
}
