package chat.allay.core.building

/** The hard caps of one builder tier (`building.tiers.<tier>`). */
data class BuildLimits(
    val maxBlocks: Int,
    val maxSize: Int,
    val blocksPerSecond: Int,
    val pauseDistance: Int,
    val parkHours: Int,
)
