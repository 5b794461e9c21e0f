package chat.allay.core

import chat.allay.core.tools.Death
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The players' data left unsent when the server stopped, sealed in a [SealedFile] until the next start.
 */
class Spool(private val file: SealedFile) {

    /** Unsent states by player id, and the deaths still queued, in order. */
    @Serializable
    class Pending(val states: Map<String, PlayerState>, val deaths: List<Entry>)

    /** One queued death of the player [user_id]. */
    @Serializable
    class Entry(val user_id: String, val death: Death)

    /** What was kept, or null when there is nothing or it can't be read. */
    fun read(): Pending? = file.read()?.let { runCatching { JSON.decodeFromString(Pending.serializer(), it) }.getOrNull() }

    fun write(pending: Pending) {
        file.write(JSON.encodeToString(Pending.serializer(), pending))
    }

    fun delete() = file.delete()

    companion object {
        const val FILE = "player-data.bin"

        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
