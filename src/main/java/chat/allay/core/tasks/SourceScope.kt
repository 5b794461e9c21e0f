package chat.allay.core.tasks

/**
 * Where an agent may take items from besides the containers around the player: the player's
 * [ender_chest] when they allowed it, and containers in other dimensions when [acrossDimensions].
 */
data class SourceScope(
    val ender_chest: Boolean = false,
    val acrossDimensions: Boolean = false,
)
