package chat.allay.core.tools

import kotlinx.serialization.Serializable

/** One death of a player: where, how, and what was dropped. */
@Serializable
data class Death(
    val x: Int,
    val y: Int,
    val z: Int,
    val dimension: String,
    val world: String,
    /** The damage cause in lower case, such as "lava"; null when unknown. */
    val cause: String?,
    /** The death message as the server showed it, without colours. */
    val message: String?,
    /** The experience level the player had. */
    val level: Int,
    /** Dropped items by key, such as "diamond" to 3. */
    val drops: Map<String, Int>,
    /** When, in epoch milliseconds. */
    val at: Long,
)
