package chat.allay.core.tasks

/** The caps a building agent carries from its owner's build tier. */
data class TaskLimits(
    val blocksPerSecond: Int,
    val pauseDistance: Int,
    val parkHours: Int,
)
