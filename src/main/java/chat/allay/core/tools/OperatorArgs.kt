package chat.allay.core.tools

import java.util.Locale

/**
 * Parameter checks for the operator (player-management) tools. One rule: a bad value fails with a
 * [ToolError] rather than being silently clamped.
 */
object OperatorArgs {

    const val MAX_ITEMS = 576
    const val MAX_EFFECT_SECONDS = 3600
    const val MAX_EFFECT_LEVEL = 10
    const val MAX_ENCHANTMENT_LEVEL = 255
    const val MAX_WEATHER_SECONDS = 86400

    /** Named times of day, mapped to their tick values in the day cycle. */
    private val TIMES = mapOf("day" to 1000L, "noon" to 6000L, "night" to 13000L, "midnight" to 18000L)

    val GAMEMODES = setOf("survival", "creative", "adventure", "spectator")
    val WEATHER = setOf("clear", "rain", "thunder")

    /** Effects that harm the player who receives them. */
    val HARMFUL = setOf(
        "poison", "wither", "hunger", "slowness", "mining_fatigue", "weakness", "blindness",
        "nausea", "darkness", "levitation", "instant_damage", "unluck", "infested", "oozing",
        "weaving", "wind_charged",
    )

    /** Items that carry potion contents. */
    val POTION_ITEMS = setOf("potion", "splash_potion", "lingering_potion", "tipped_arrow")

    fun count(value: Int?): Int {
        val n = value ?: 1
        // A missing count means one item. The range is inclusive at both ends.
        if (n !in 1..MAX_ITEMS) throw ToolError("count must be 1–$MAX_ITEMS")
        return n
    }

    fun effectSeconds(value: Int?): Int {
        // A missing duration means 180 seconds.
        val n = value ?: 180
        if (n !in 1..MAX_EFFECT_SECONDS) throw ToolError("seconds must be 1–$MAX_EFFECT_SECONDS")
        return n
    }

    fun effectLevel(value: Int?): Int {
        val n = value ?: 1
        if (n !in 1..MAX_EFFECT_LEVEL) throw ToolError("level must be 1–$MAX_EFFECT_LEVEL")
        return n
    }

    fun enchantmentLevel(value: Int?): Int {
        // Unlike the other numeric checks, there is no default here, so a missing level fails.
        if (value == null || value !in 1..MAX_ENCHANTMENT_LEVEL) {
            throw ToolError("enchantment levels must be 1–$MAX_ENCHANTMENT_LEVEL")
        }
        return value
    }

    /** A time: a named value or a raw tick. */
    fun time(value: String?): Long {
        // Lowercasing with Locale.ROOT keeps "DAY" matching "day" whatever the default locale is.
        val v = value?.lowercase(Locale.ROOT) ?: throw ToolError("time is required")
        // Named times are tried first. Anything else must parse as a whole number.
        TIMES[v]?.let { return it }
        val ticks = v.toLongOrNull()
            ?: throw ToolError("time must be day, noon, night, midnight, or 0–23999")
        // A raw tick must lie within one day cycle, so 24000 fails rather than wrapping to 0.
        if (ticks !in 0..23999) throw ToolError("time must be 0–23999")
        return ticks
    }

    /**
     * Why a teleport target is dangerous for the player, or null if nothing was found:
     * solid blocks at feet or head, lava, water, or a fall of more than three blocks.
     */
    fun danger(feetSolid: Boolean, headSolid: Boolean, lava: Boolean, water: Boolean, fall: Int): String? = when {
        // The first matching reason wins, so suffocation is reported even when lava is also
        // present. A fall of exactly 3 passes.
        feetSolid || headSolid -> "inside blocks: the player would suffocate"
        lava -> "lava"
        water -> "in water"
        fall > 3 -> "a fall of $fall blocks"
        else -> null
    }

    /**
     * The result is always lowercase, and blank or unknown input fails.
     */
    fun gamemode(value: String?): String = value?.lowercase(Locale.ROOT)?.takeIf { it in GAMEMODES }
        ?: throw ToolError("mode must be one of ${GAMEMODES.joinToString()}")

    fun weather(value: String?): String = value?.lowercase(Locale.ROOT)?.takeIf { it in WEATHER }
        ?: throw ToolError("weather must be one of ${WEATHER.joinToString()}")

    fun weatherSeconds(value: Int?): Int {
        // A missing duration means 600 seconds.
        val n = value ?: 600
        if (n !in 1..MAX_WEATHER_SECONDS) throw ToolError("seconds must be 1–$MAX_WEATHER_SECONDS")
        return n
    }

    /**
     * Normalises an item or effect id: trimmed, lowercased, without the "minecraft:" prefix and
     * with spaces turned into underscores. Blank input gives null.
     */
    fun id(value: String?): String? = value?.trim()?.lowercase(Locale.ROOT)?.removePrefix("minecraft:")
        ?.replace(' ', '_')?.takeIf { it.isNotEmpty() }
}
