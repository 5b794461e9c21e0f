package chat.allay.core.tools

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Buttons held server-side per player; the chat message carries only the id.
 *
 * Entries live for [ttlMillis] and fall out oldest-first once a player holds
 * [perPlayer]. Note, TakeBook and Say buttons are single-use; other buttons
 * can be taken again until they expire. Each player's map is guarded by its
 * own monitor.
 */
class ButtonStore(
    private val ttlMillis: Long = 60L * 60L * 1000L,
    private val perPlayer: Int = 60,
    private val newId: () -> String = ReminderBook::shortId,
) {
    private class Entry(val button: Button, val createdAt: Long)

    private val players = ConcurrentHashMap<UUID, LinkedHashMap<String, Entry>>()

    fun add(player: UUID, button: Button, now: Long = System.currentTimeMillis()): String {
        /**
         * computeIfAbsent is atomic, so concurrent first adds for a player share one map.
         */
        val entries = players.computeIfAbsent(player) { LinkedHashMap() }
        synchronized(entries) {
            // drop expired entries, then make room by evicting the oldest
            entries.values.removeIf { now - it.createdAt > ttlMillis }
            // LinkedHashMap keeps insertion order, so the first key is the oldest. Using >= leaves
            // room, so size stays at most perPlayer after the insert.
            while (entries.size >= perPlayer) entries.remove(entries.keys.first())
            // unique per player regardless of the id source
            val id = generateSequence(newId).first { it !in entries }
            entries[id] = Entry(button, now)
            return id
        }
    }

    /**
     * The stored button, null if expired, forgotten, or unknown. The id is
     * matched case-insensitively. Note, TakeBook and Say buttons are removed
     * once taken.
     */
    fun take(player: UUID, id: String, now: Long = System.currentTimeMillis()): Button? {
        val entries = players[player] ?: return null
        synchronized(entries) {
            // Lookup lowercases the id, so only lowercase stored ids can match.
            val key = id.lowercase()
            val entry = entries[key] ?: return null
            if (now - entry.createdAt > ttlMillis) {
                entries.remove(key)
                return null
            }
            // Other button kinds stay until they expire or are evicted.
            if (entry.button is Button.Note || entry.button is Button.TakeBook ||
                entry.button is Button.Say
            ) {
                entries.remove(key)
            }
            return entry.button
        }
    }

    fun forget(player: UUID) {
        players.remove(player)
    }
}
