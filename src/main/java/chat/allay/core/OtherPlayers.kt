package chat.allay.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stable neutral labels for players who have not agreed to their names being used.
 */
class OtherPlayers {
    /**
     * Labels last as long as this object, so a player keeps the same number. Players who agreed
     * never get one.
     */
    private val labels = ConcurrentHashMap<UUID, String>()
    /**
     * The first label is "Player 1", and numbers are never reused.
     */
    private val count = AtomicInteger()

    /**
     * The name itself if the player agreed, otherwise a numbered label that stays the same for that player.
     */
    fun label(player: UUID, name: String, agreed: Boolean): String =
        if (agreed) name else labels.computeIfAbsent(player) { "Player ${count.incrementAndGet()}" }

    /** The player a label stands for, matched ignoring case, or `null`. */
    fun player(text: String): UUID? = text.trim().let { typed ->
        labels.entries.firstOrNull { it.value.equals(typed, ignoreCase = true) }?.key
    }
}
