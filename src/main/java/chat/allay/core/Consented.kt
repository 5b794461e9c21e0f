package chat.allay.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * The players who have already agreed, kept sealed on disk.
 * Without a sealing key (no licence yet, no token) the list only lives in memory until the server stops.
 */
class Consented(private val sealed: SealedFile, private val log: Logger) {

    /**
     * Concurrent set, because has/add/remove can run on several threads while only load and save
     * lock.
     */
    private val players = ConcurrentHashMap.newKeySet<UUID>()

    @Volatile private var loaded = false
    @Volatile private var warned = false

    fun has(player: UUID): Boolean {
        load()
        return player in players
    }

    fun add(player: UUID) {
        load()
        if (players.add(player)) save()
    }

    fun remove(player: UUID) {
        load()
        if (players.remove(player)) save()
    }

    /** Loaded once, on the first access; lines that are no UUID are skipped. */
    private fun load() {
        // The volatile flag skips the lock once loaded; the second check inside the lock stops two
        // threads from both reading the file.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            sealed.read()?.lineSequence()
                ?.mapNotNull { runCatching { UUID.fromString(it.trim()) }.getOrNull() }
                ?.forEach { players += it }
            loaded = true
        }
    }

    @Synchronized
    private fun save() {
        // An empty list removes the file rather than sealing an empty one.
        if (players.isEmpty()) {
            sealed.delete()
            return
        }
        // A failed write (no sealing key) is logged only once per run, not on every change.
        if (!sealed.write(players.joinToString("\n")) && !warned) {
            warned = true
            log.warning(
                "No license or server.token yet to seal $FILE with: " +
                    "the list of players who agreed lasts until the server stops",
            )
        }
    }

    companion object {
        const val FILE = "consented.bin"
    }
}
