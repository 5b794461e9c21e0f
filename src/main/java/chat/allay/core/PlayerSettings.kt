package chat.allay.core

import java.io.File
import java.util.UUID

/**
 * Per-player settings, stored through [PlayerData].
 */
class PlayerSettings(private val data: PlayerData) {

    /** A player's settings, or the defaults when none are stored. */
    fun of(player: UUID): Settings = data.of(player).settings ?: Settings()

    /** How many players have chat mode on. */
    fun chatModeCount(): Int = data.all().count { it.settings?.chat_mode == true }

    /** Rewrite a player's settings; settings equal to the defaults are stored as none. */
    fun update(player: UUID, change: (Settings) -> Settings): Settings = data.update(player) {
        val settings = change(it.settings ?: Settings())
        // A player whose settings match the defaults keeps no settings stored, and reads rebuild
        // `Settings()` from nothing.
        it.copy(settings = settings.takeIf { s -> s != Settings() })
    }.settings ?: Settings()

    companion object {
        /** The id stored in `server-id` inside [folder]; a new random one is written when it is missing or invalid. */
        fun serverId(folder: File): String {
            val file = File(folder, "server-id")
            if (file.exists()) {
                val stored = file.readText().trim()
                // Any stored text that fails ID is replaced by a fresh id below.
                if (stored.matches(ID)) return stored
            }
            val fresh = UUID.randomUUID().toString()
            // The folder may not exist yet, and writeText would fail without it.
            folder.mkdirs()
            file.writeText(fresh)
            return fresh
        }

        // 1 to 64 letters, digits, underscores or hyphens. A random UUID string (36 characters)
        // fits.
        private val ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
