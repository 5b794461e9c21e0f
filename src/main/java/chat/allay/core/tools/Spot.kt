package chat.allay.core.tools

/** Where a viewer stands: the [world] name and the block column [x], [z]. */
data class Spot(val world: String, val x: Int, val z: Int)
