package chat.allay.core.building

/**
 * Maps block names stored in a blueprint to names the running game knows, so older blueprints keep
 * their blocks after the game renames them.
 */
object Renames {
    private val NAMES =
        mapOf(
            "grass" to "short_grass",
            "grass_path" to "dirt_path",
            "sign" to "oak_sign",
            "wall_sign" to "oak_wall_sign",
            "chain" to "iron_chain",
        )

    /** Data version before which a blueprint's `stone_slab` means the block now named `smooth_stone_slab`. */
    const val STONE_SLAB = 1901

    /** Blocks whose old name means another block in older blueprints, as (data version of the move, old name, name now). */
    private val MOVED = listOf(Triple(STONE_SLAB, "stone_slab", "smooth_stone_slab"))

    /**
     * Rewrites [state] to a block name that [known] accepts, keeping its properties, or returns null when
     * no known name is found.
     *
     * A block listed in [MOVED] from a blueprint older than its move is mapped to its current name first.
     * Otherwise the stored name is kept when known, and then the rename in [NAMES] is tried.
     */
    fun fix(
        state: String,
        known: (String) -> Boolean,
        dataVersion: Int = Int.MAX_VALUE,
    ): String? {
        val block = Blueprint.block(state).removePrefix("minecraft:")
        // A data version of 0 or less, or the default Int.MAX_VALUE, never applies a move, so a
        // blueprint with no known version keeps its stored name.
        MOVED.firstOrNull { (since, old, _) -> dataVersion in 1 until since && block == old }?.let { (_, _, now) ->
            if (known(now)) {
                // Everything after the first '[' is kept, closing bracket included:
                // minecraft:stone_slab[type=top] becomes minecraft:smooth_stone_slab[type=top].
                return state.substringAfter('[', "").let { "minecraft:$now" + if (it.isEmpty()) "" else "[$it" }
            }
        }
        // Also reached when a move's new name is unknown, so the stored name is tried next.
        if (known(block)) return state
        val renamed = NAMES[block] ?: return null
        if (!known(renamed)) return null
        return state.substringAfter('[', "").let { "minecraft:$renamed" + if (it.isEmpty()) "" else "[$it" }
    }
}
