package chat.allay.core.tools

import kotlinx.serialization.Serializable

/**
 * One standing goal of a player, shown as a boss bar. [target] and [progress] are in stored units: [scale] of
 * them make one unit the player reads (centimetres for distance statistics). The fields after [style] are
 * those of the goal's [kind].
 */
@Serializable
data class Goal(
    val id: String,
    val kind: String,
    /** What the bar says, in the player's language. */
    val title: String,
    val target: Long,
    val color: String,
    val style: String,
    val statistic: String? = null,
    /** The item or block key of a pickup or statistic goal. */
    val material: String? = null,
    /** The mob key of a statistic goal. */
    val entity: String? = null,
    val x: Int? = null,
    val z: Int? = null,
    val radius: Int? = null,
    val dimension: String? = null,
    val biome: String? = null,
    val advancement: String? = null,
    val progress: Long = 0,
    val scale: Int = 1,
    /** Where progress is measured from; -1 measures it on the first poll. */
    val baseline: Long = 0,
    val createdAt: Long = 0,
) {
    val done: Boolean get() = progress >= target

    /** How full the bar is, 0 to 1. */
    val fraction: Double get() = if (target <= 0) 1.0 else (progress.toDouble() / target).coerceIn(0.0, 1.0)

    companion object {
        val KINDS: Set<String> = setOf("level", "pickup", "stat", "reach", "biome", "advancement", "dimension")
    }
}
