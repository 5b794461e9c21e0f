package chat.allay.core

import java.math.BigDecimal
import java.time.ZonedDateTime

/**
 * The dollar quota (`quota.*`), read from config. A config with the quota
 * switched on but its budget or tiers missing or broken reports an [error].
 *
 * Each tier assigns a *weight*, not a price: a user may spend the share of the
 * budget that the highest weight among the tiers the user holds gives (see
 * [Quotas]), with the [DEFAULT] tier always counted. An operator gets the
 * highest weight of all tiers.
 */
class QuotaSettings(
    /** Whether this server meters usage in dollars at all. */
    val enabled: Boolean,
    /** The budget in dollars for one month. */
    val monthlyUsd: Double,
    /** Hand the monthly budget out in equal daily parts instead. */
    val daily: Boolean,
    /** tier (lowercase) -> its weight, always above 0. */
    val tiers: Map<String, Double>,
    /** Why the settings do not work, or null. */
    val error: String?,
) {
    /**
     * The weight for one user: the highest among the [DEFAULT] tier and the
     * tiers [holds] accepts, or the highest of all tiers for an [operator].
     * 0.0 when no tier applies.
     */
    fun weight(operator: Boolean, holds: (String) -> Boolean): Double = if (operator) tiers.values.maxOrNull() ?: 0.0
    else
        tiers
            .filter { it.key == DEFAULT || holds(it.key) }
            .values
            .maxOrNull() ?: 0.0

    /** The part of the monthly budget available at [now]: all of it, or with
     * [daily], a share in proportion to the day of the month. */
    fun unlocked(now: ZonedDateTime): Double = if (!daily) monthlyUsd else monthlyUsd * now.dayOfMonth / now.toLocalDate().lengthOfMonth()

    companion object {
        /** The tier that applies to every user. */
        const val DEFAULT = "default"

        // Errors found while the quota is off are dropped, so a broken tier list only matters once
        // enabled; daily defaults to true.
        fun parse(config: YamlConfig): QuotaSettings {
            val enabled = config.boolean("quota.enabled", false)
            val monthly = config.get("quota.monthly_usd")?.decimal()
            val section = config.section("quota.tiers")
            val tiers = LinkedHashMap<String, Double>()
            // Only the first problem found is reported; invalid tiers are skipped.
            var error: String? = null
            for (key in section?.keys.orEmpty()) {
                // Names are lowercased before the NAME check, so "Gold" passes, and keys differing
                // only in case share one entry, the later weight winning.
                val tier = key.lowercase()
                // section is not null here, since the keys came from it.
                val weight = section!!.get(key).decimal()
                when {
                    !NAME.matches(tier) -> error = error ?: "quota.tiers.$key: a tier name is letters, digits, _ and -"
                    // A value that is neither a number nor text, such as a list, also lands here.
                    weight == null -> error = error ?: "quota.tiers.$key: “${section.get(key)}” is not a number like 1 or 2.5"
                    // Zero is rejected as well as negatives.
                    weight <= BigDecimal.ZERO -> error = error ?: "quota.tiers.$key: a weight is above 0, not $weight"
                    else -> tiers[tier] = weight.toDouble()
                }
            }
            // An enabled quota needs a budget above 0 and at least one tier.
            if (enabled && error == null) {
                error = when {
                    // A budget typed as text that is not a number, such as "twenty", counts as
                    // missing.
                    monthly == null || monthly <= BigDecimal.ZERO -> "quota.monthly_usd must be a sum above 0, such as 20.0"
                    tiers.isEmpty() -> "quota.tiers is empty: give at least one tier, such as default: 1"
                    else -> null
                }
            }
            // A missing budget becomes 0.0, which passes without error only when the quota is
            // disabled.
            return QuotaSettings(
                enabled = enabled,
                monthlyUsd = monthly?.toDouble() ?: 0.0,
                daily = config.boolean("quota.daily", true),
                tiers = tiers,
                error = error.takeIf { enabled },
            )
        }

        private val NAME = Regex("[a-z0-9_-]{1,32}")

        /** A sum as the config hands it over: a number, or one typed as text. */
        private fun Any?.decimal(): BigDecimal? = when (this) {
            is Number -> toString().toBigDecimalOrNull()
            is String -> trim().toBigDecimalOrNull()
            else -> null
        }
    }
}
