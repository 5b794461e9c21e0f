package chat.allay.core

import kotlinx.serialization.Serializable

/**
 * The subscription as `GET /v1/billing/status` answers it; the names are the wire's.
 */
@Serializable
data class LicenseStatus(
    /** Whether the service takes payments at all. */
    val billing: Boolean = false,
    val license_id: String? = null,
    /** Whether the licence is linked to a buyer. */
    val linked: Boolean = false,
    /** Whether a paid period is running. */
    val active: Boolean = false,
    /** The end of the paid period, an ISO instant. */
    val paid_until: String? = null,
    /** `week`, `month` or `year`. */
    val plan: String? = null,
    val renews: Boolean = false,
    val quota: Quota? = null,
    /** When the last payment landed, an ISO instant. */
    val last_payment_at: String? = null,
) {
    /** How much of the period's limit is used. */
    @Serializable
    data class Quota(val used_percent: Double = 0.0, val resets_at: String? = null)
}

/**
 * Something about the subscription an admin should hear, decided by [Announcements].
 */
sealed class Notice {
    /** A payment landed; paid until [until]. */
    data class Paid(val until: String?) : Notice()

    /** [level] percent (80 or 100) of the limit is used; it refills at [resetsAt]. */
    data class Quota(val level: Int, val resetsAt: String?) : Notice()

    /** The paid period ends at [until] and won't renew. */
    data class Expiring(val until: String) : Notice()
}

/**
 * Which notices were already given, kept in `subscription.json`.
 */
@Serializable
data class Announced(
    val last_payment_at: String? = null,
    val quota_period: String? = null,
    val quota_level: Int = 0,
    val expiry_warned: String? = null,
)
