package chat.allay.core

import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.time.Duration
import java.time.Instant
import java.util.logging.Logger

/**
 * Remembers which subscription notices were already shown, saved as `subscription.json` in [folder].
 */
class Announcements(private val folder: File, private val log: Logger) {
    private val file = File(folder, "subscription.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The state is loaded once, at construction; a missing or unreadable file starts from an empty
     * Announced.
     */
    private var state: Announced = load()

    /**
     * Decides what to tell a human about [status], and remembers it.
     */
    @Synchronized
    fun check(status: LicenseStatus, now: Instant = Instant.now()): List<Notice> {
        val (next, notices) = next(state, status, now)
        // The file is written only when something changed, so repeated checks with the same status
        // leave it alone.
        if (next != state) {
            state = next
            save()
        }
        return notices
    }

    private fun save() =
        runCatching {
            folder.mkdirs()
            // The state goes to a temporary file that is then moved atomically, so the old or the
            // new file is seen, never a partial one.
            val tmp = File(folder, "subscription.json.tmp")
            tmp.writeText(json.encodeToString(Announced.serializer(), state))
            Files.move(tmp.toPath(), file.toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
        }.onFailure { log.warning("Couldn't save subscription.json: ${it.message}") }

    private fun load(): Announced {
        if (!file.exists()) return Announced()
        // Corrupt JSON falls back to an empty state, which can repeat notices already shown.
        return runCatching { json.decodeFromString(Announced.serializer(), file.readText()) }
            .getOrDefault(Announced())
    }

    companion object {
        /** How long before the paid period ends the expiry notice is given. */
        val WARN_BEFORE: Duration = Duration.ofDays(3)

        /**
         * What should be said about [status] given the [prev]ious state, and the new state.
         */
        fun next(prev: Announced, status: LicenseStatus, now: Instant): Pair<Announced, List<Notice>> {
            // nothing to say without billing
            if (!status.billing) return prev to emptyList()
            val notices = mutableListOf<Notice>()
            var state = prev

            // "a new payment landed". Keyed on WHICH payment, not on it existing, so it fires once.
            val paid = status.last_payment_at
            if (paid != null && paid != prev.last_payment_at) notices += Notice.Paid(status.paid_until)
            // The old payment is kept when none is reported, so a null doesn't re-arm the notice.
            state = state.copy(last_payment_at = paid ?: prev.last_payment_at)

            // 80% then 100%, once each per cycle. `resets_at` IS the period, so a new cycle opens fresh.
            status.quota?.takeIf { status.active }?.let { q ->
                val level = when {
                    q.used_percent >= 100 -> 100
                    q.used_percent >= 80 -> 80
                    else -> 0
                }
                // The level already told resets when the period changes; at 85% after 80% was told
                // in the same period, nothing is said.
                val told = if (q.resets_at == prev.quota_period) prev.quota_level else 0
                if (level > told) notices += Notice.Quota(level, q.resets_at)
                state = state.copy(quota_period = q.resets_at, quota_level = level)
            }

            // due date: only when it won't renew, once per date, within WARN_BEFORE of the end
            val end = status.paid_until?.let(::instant)
            if (status.paid_until != null && end != null
                && !status.renews
                && status.paid_until != prev.expiry_warned
                && end.isAfter(now) && Duration.between(now, end) <= WARN_BEFORE
            ) {
                notices += Notice.Expiring(status.paid_until)
                state = state.copy(expiry_warned = status.paid_until)
            }
            return state to notices
        }
    }
}
