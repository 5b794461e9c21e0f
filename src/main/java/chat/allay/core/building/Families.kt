package chat.allay.core.building

/**
 * Which blocks belong to the same material family — oak_stairs is to oak_planks as
 * spruce_stairs is to spruce_planks.
 */
object Families {

    /** Shape suffixes a family member may carry; a block matches only the exact prefix + suffix. */
    private val SHAPES = listOf(
        "_stairs", "_slab", "_wall", "_fence_gate", "_fence", "_door", "_trapdoor",
        "_button", "_pressure_plate", "_hanging_sign", "_wall_hanging_sign", "_wall_sign", "_sign",
    )

    /** Reduce a planks ID to the prefix every species shares: oak, spruce, cherry, ... */
    fun prefix(full: String): String {
        val block = full.removePrefix("minecraft:")
        return when {
            block.endsWith("_planks") -> block.removeSuffix("_planks")
            // Plural names drop one letter to give the shape stem: stone_bricks becomes
            // stone_brick, so stone_brick_stairs matches.
            block.endsWith("bricks") -> block.removeSuffix("s")
            block.endsWith("tiles") -> block.removeSuffix("s")
            block == "quartz_block" -> "quartz"
            block == "purpur_block" -> "purpur"
            else -> block
        }
    }

    sealed interface Swap {
        data class To(val state: String) : Swap
        data class Missing(val block: String) : Swap
    }

    /**
     * The swap one palette entry undergoes: null when the entry is not of the `from` family,
     * [Swap.Missing] when the counterpart block is not `known`.
     */
    fun swap(state: String, from: String, to: String, known: (String) -> Boolean): Swap? {
        val block = Blueprint.block(state).removePrefix("minecraft:")
        val source = from.removePrefix("minecraft:")
        val target = to.removePrefix("minecraft:")
        // Keeps the block-state suffix with its bracket: oak_stairs[half=top] yields [half=top],
        // and an entry without a bracket yields an empty string.
        val properties = state.substringAfter('[', "").let { if (it.isEmpty()) "" else "[$it" }

        // The base block itself converts directly, without consulting known.
        if (block == source) return Swap.To("minecraft:$target$properties")

        val family = prefix(source)
        val species = prefix(target)
        // Only the prefix plus one listed shape counts; anything else, such as oak_log for
        // oak_planks, is outside the family and returns null.
        val shape = SHAPES.firstOrNull { block == "$family$it" } ?: return null
        val converted = "$species$shape"
        return if (known(converted)) Swap.To("minecraft:$converted$properties")
        else Swap.Missing(converted)
    }

    /** Does the palette contain the material at all? Otherwise there is nothing to convert. */
    fun has(palette: List<String>, from: String): Boolean =
        palette.any { swap(it, from, from) { true } != null }

    /**
     * Convert every member of one family in the palette, leaving the rest untouched.
     *
     * Returns the new palette and the blocks that had no known counterpart; those entries
     * are kept as they were.
     */
    fun apply(
        palette: List<String>,
        from: String,
        to: String,
        known: (String) -> Boolean,
    ): Pair<List<String>, Set<String>> {
        // Sorted set, so each missing block is reported once and in a stable order.
        val missing = sortedSetOf<String>()
        val next = palette.map { state ->
            when (val result = swap(state, from, to, known)) {
                // The map keeps every entry at its index, so the new palette has the same length
                // and order.
                null -> state
                is Swap.To -> result.state
                is Swap.Missing -> { missing.add(result.block); state }
            }
        }
        return next to missing
    }
}
