package chat.allay.core.building

import chat.allay.core.YamlConfig

/**
 * The builder tier ladder (`building.tiers`): named tiers, each a bundle of the hard caps
 * ([BuildLimits]). One tier applies per player: the first matching tier in config order;
 * no matching tier means the `default` tier; operators take the tier with the highest
 * [BuildLimits.maxBlocks].
 *
 * The reserved `unlimited` permission is not a tier — it lifts the block-count and size caps
 * (set to [Int.MAX_VALUE] in the returned [BuildLimits]); it rides on top of whatever tier applies.
 */
class BuildTiers(val tiers: Map<String, BuildLimits>) {

    /**
     * Limits for the player behind [holds]. Operators get the tier with the highest block cap;
     * everyone else the first matching tier by the order they were given in the config
     * (the `default` tier at worst). In both cases `unlimited` lifts the block-count and size caps.
     */
    fun of(operator: Boolean, holds: (String) -> Boolean): BuildLimits {
        val assigned = if (operator) {
            // On a tie in maxBlocks the first tier in config order wins; an empty map yields null.
            tiers.values.maxByOrNull { it.maxBlocks }
        } else {
            // The default tier is skipped here so it acts only as the fallback; other tiers are
            // tried in config order, so an earlier one wins.
            tiers.entries.firstOrNull { it.key != DEFAULT && holds(it.key) }?.value ?: tiers[DEFAULT]
        } ?: FALLBACK
        return if (holds(UNLIMITED)) {
            // Only the two caps are lifted; rate, pause distance and park hours stay from the
            // assigned tier.
            assigned.copy(maxBlocks = Int.MAX_VALUE, maxSize = Int.MAX_VALUE)
        } else {
            assigned
        }
    }

    companion object {
        const val DEFAULT = "default"

        /** The permission that lifts the block-count and size caps. */
        const val UNLIMITED = "unlimited"

        fun parse(config: YamlConfig): BuildTiers {
            val section = config.section("building.tiers") ?: return BuildTiers(mapOf(DEFAULT to FALLBACK))
            val tiers = LinkedHashMap<String, BuildLimits>()
            for (key in section.keys) {
                // Entries that are not sections are skipped.
                val node = section.section(key) ?: continue
                // Keys are lowercased, so names differing only in case collide: the later values
                // win but keep the first one's position.
                tiers[key.lowercase()] = BuildLimits(
                    maxBlocks = node.int("max_blocks", FALLBACK.maxBlocks).coerceIn(100, 2_000_000),
                    maxSize = node.int("max_size", FALLBACK.maxSize).coerceIn(8, 1024),
                    blocksPerSecond = node.int("blocks_per_second", FALLBACK.blocksPerSecond).coerceIn(0, 1000),
                    pauseDistance = node.int("pause_distance", FALLBACK.pauseDistance).coerceIn(16, 256),
                    parkHours = node.int("park_hours", FALLBACK.parkHours).coerceIn(1, 168),
                )
            }
            // An added default goes last.
            if (DEFAULT !in tiers) tiers[DEFAULT] = FALLBACK
            return BuildTiers(tiers)
        }

        /** Used when `building.tiers` or its `default` tier is missing, and as the source of per-key defaults. */
        val FALLBACK = BuildLimits(
            maxBlocks = 50_000,
            maxSize = 128,
            blocksPerSecond = 5,
            pauseDistance = 64,
            parkHours = 24,
        )
    }
}
