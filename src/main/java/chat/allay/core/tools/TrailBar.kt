package chat.allay.core.tools

import chat.allay.core.Config
import chat.allay.core.Lang
import chat.allay.core.Legacy
import chat.allay.core.PlayerAudience
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * A trail's boss bar: an arrow towards the target as the player faces, the distance and height
 * left, and the way made so far as the bar's progress. The bar itself is made on first use.
 */
class TrailBar private constructor(
    private val player: PlayerAudience,
    private val lang: Lang,
    private val color: String,
    private val boss: (String) -> Boss,
) {
    /** The game's boss bar behind it. */
    interface Boss {
        fun show(title: String, progress: Double)
        fun close()
    }

    private var bar: Boss? = null
    private var start = 0L
    private var progress = 0.0

    /**
     * Shows the way for a player looking at [yaw] to a target [dx], [dz] away, [distance] blocks in
     * all, named [label], [dy] blocks higher (null when not known yet).
     */
    fun show(yaw: Float, dx: Double, dz: Double, distance: Long, label: String?, dy: Int?) {
        if (start < distance) start = maxOf(distance, 1)
        progress = (1 - distance.toDouble() / start).coerceIn(0.0, 1.0)
        val parts = listOfNotNull(
            label?.let { lang.text("trails.bar_label", "label" to it) },
            lang.text("trails.bar", "arrow" to arrow(yaw, dx, dz), "distance" to distance),
            when {
                dy == null || dy in -2..2 -> null
                dy > 0 -> lang.text("trails.bar_up", "blocks" to dy)
                else -> lang.text("trails.bar_down", "blocks" to -dy)
            },
        )
        put(parts.joinToString("  "))
    }

    /** Shows that the followed player [name] can't be seen right now. */
    fun hidden(name: String) = put(lang.text("trails.bar_hidden", "name" to name))

    /** Takes the bar away. */
    fun clear() {
        bar?.close()
        bar = null
    }

    private fun put(title: String) {
        if (!player.online) return
        (bar ?: boss(color).also { bar = it }).show(Legacy.color(title), progress)
    }

    companion object {
        /** Arrows clockwise from straight ahead. */
        private val ARROWS = listOf("⬆", "⬈", "➡", "⬊", "⬇", "⬋", "⬅", "⬉")

        /** The arrow towards [dx], [dz] for a player facing [yaw] (0 south, 90 west). */
        fun arrow(yaw: Float, dx: Double, dz: Double): String {
            val bearing = Math.toDegrees(atan2(-dx, dz))
            val relative = ((bearing - yaw) % 360 + 360) % 360
            return ARROWS[(relative / 45).roundToInt() % 8]
        }

        /**
         * A bar for [player] in [color] (blue when null), made with [boss]; null when the bar is
         * switched off (`trail_bar` among `tools.disabled`).
         */
        fun of(config: Config, player: PlayerAudience, lang: Lang, color: String?, boss: (String) -> Boss): TrailBar? =
            if (!config.tools.enabled("trail_bar")) null else TrailBar(player, lang, color ?: "blue", boss)
    }
}
