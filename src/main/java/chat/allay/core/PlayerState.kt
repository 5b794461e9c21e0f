package chat.allay.core

import chat.allay.core.tools.Goal
import kotlinx.serialization.Serializable

/**
 * What Allay keeps for one player: the time zone, the settings and the goals. A field left null holds nothing,
 * so defaults aren't stored; [PlayerData] sends it to the backend and seals it in the [Spool].
 */
@Serializable
data class PlayerState(
    /** The zone id the player chose, such as "Europe/Berlin"; null follows the country and the config. */
    val timezone: String? = null,
    val settings: Settings? = null,
    val goals: List<Goal>? = null,
)

/**
 * A player's own choices. `Settings()` is the defaults, and settings equal to it are stored as none. The names are
 * the JSON keys, hence snake case.
 */
@Serializable
data class Settings(
    /** Everything the player writes in chat goes to Allay. */
    val chat_mode: Boolean = false,
    /** The tip about chat mode under answers. */
    val hints: Boolean = true,
    /** The backend's admin panel knows the player by a pseudonym. */
    val full_privacy: Boolean = false,
    /** The language the player picked; null follows the client. */
    val language: String? = null,
    /** Where each automation kind delivers its output, keyed by `Kind.wire`, in `Jobs.encode` form. */
    val outputs: Map<String, String>? = null,
)
