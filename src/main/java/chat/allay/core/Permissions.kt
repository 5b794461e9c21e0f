package chat.allay.core

import chat.allay.core.building.BuildTiers
import chat.allay.core.tasks.Kind

/**
 * One namespace for every permission Allay checks, all under the `allay.` prefix. Tiers get their own nodes:
 * `allay.quota.<tier>`, `allay.model.<tier>` and `allay.build.<tier>`.
 *
 * Automation kinds are keyed by kind through [automation].
 */
object Permissions {
    /** Ask the AI. */
    const val ASK = "allay.ask"

    /**
     * Listed in OPERATORS, so non-operators lack it unless it is granted.
     */
    const val ASKX = "allay.askx"

    const val ASKALL = "allay.askall"

    /** Get past the askall cooldown. */
    const val ASKALL_NO_COOLDOWN = "allay.askall.nocooldown"

    const val CHAT = "allay.chat"

    /** Reload the configuration. */
    const val RELOAD = "allay.reload"

    /** Administrative access; see [admin]. */
    const val ADMIN = "allay.admin"

    /**
     * Has no trailing dot, so it does not match the `allay.build.` prefix rule and is granted by
     * default, unlike the `build(tier)` nodes.
     */
    const val BUILD = "allay.build"

    /** The automation family has its own prefix; [automation] puts the kind on it. */
    const val AUTOMATION = "allay.automation"

    /** Permissions that are not granted to non-operators by default. */
    private val OPERATORS = setOf(ASKALL_NO_COOLDOWN, ASKX, RELOAD, ADMIN)

    /** `allay.automation.<kind>`. */
    fun automation(kind: Kind): String = AUTOMATION + "." + kind.wire

    /**
     * Tier nodes fall under the prefix rule in byDefault, so even non-operators must be granted
     * them explicitly.
     */
    fun quota(tier: String) = "allay.quota." + tier

    fun model(tier: String) = "allay.model." + tier

    fun build(tier: String) = "allay.build." + tier

    /**
     * The default: an operator has everything; everyone else gets every `allay.` permission except the ones in [OPERATORS]
     * and the quota, model and build tiers.
     */
    fun byDefault(permission: String, operator: Boolean): Boolean = when {
        // Operators pass every check, including names outside the `allay.` prefix.
        operator -> true

        // Must come before the prefix rule, or these would fall through to the final
        // `startsWith("allay.")` and be granted.
        permission in OPERATORS -> false

        // This also covers `build("unlimited")`, so it too must be granted explicitly.
        permission.startsWith("allay.quota.") || permission.startsWith("allay.model.") || permission.startsWith("allay.build.") -> false

        else -> permission.startsWith("allay.")
    }

    /**
     * Every permission above, named. Tiers are read from the given config, so tiers added there are listed too.
     *
     * Only the automation kinds that are not [Kind.solo] are listed.
     */
    fun all(config: YamlConfig?): List<String> = (listOf(
        ASK,
        ASKX,
        ASKALL,
        ASKALL_NO_COOLDOWN,
        CHAT,
        RELOAD,
        ADMIN,
        AUTOMATION,
        BUILD,
        build("unlimited"),
    ) + Kind.entries.filterNot { it.solo }.map(::automation) +
        (config?.let { QuotaSettings.parse(it).tiers.keys.map(::quota) + ModelTiers.parse(it).models.keys.map(::model) + BuildTiers.parse(it).tiers.keys.filter { t -> t != "default" }.map(::build) } ?: emptyList()))
            .distinct()
}
