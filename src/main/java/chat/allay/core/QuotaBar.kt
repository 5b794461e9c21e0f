package chat.allay.core

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Turning a quota percentage into something a player can see at a glance: a row of blocks, and an integer percentage.
 * Colours are written as `&` codes.
 */
object QuotaBar {

    /**
     * A bar of [width] blocks with [percent] of them filled (clamped to 0..100): the filled part is `&c` from 100 up,
     * `&e` from 80 on, otherwise `&a`; the rest is grey `&8`.
     */
    fun render(percent: Double, width: Int = 20): String {
        // 85% at width 20 gives 17 filled and 3 empty. Clamping keeps filled within 0..width, so
        // the counts passed to repeat are never negative.
        val filled = (percent.coerceIn(0.0, 100.0) / 100 * width).roundToInt()
        val color = when {
            // Colour uses the unclamped value, so 150% is still `&c`.
            percent >= 100.0 -> "&c"
            percent >= 80.0 -> "&e"
            else -> "&a"
        }
        return color + "\u25A0".repeat(filled) + "&8" + "\u25A1".repeat(width - filled)
    }

    /**
     * An integer percentage, rounded down; negative values count as 0.
     */
    fun percent(percent: Double): Int = floor(percent.coerceAtLeast(0.0)).toInt()
}
