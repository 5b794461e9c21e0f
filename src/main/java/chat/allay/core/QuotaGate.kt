package chat.allay.core

import java.util.UUID

/**
 * Who may spend at all, and on which model: the one place the quota verdict becomes an answer in words.
 */
class QuotaGate(
    private val platform: Platform,
    private val locales: Locales,
    private val config: () -> Config,
    private val book: QuotaBook,
) {

    /**
     * May [sender] get an AI reply. When not, the reason is sent to them; admins also see why a broken quota config fails.
     */
    fun allows(sender: Audience): Boolean {
        val settings = config().quota
        val lang = locales.of(sender)

        // Tier membership is tested against `allay.quota.<tier>` nodes for this sender.
        return when (val verdict = Quotas.check(settings, book, sender.uuid, sender.operator) { sender.can(Permissions.quota(it)) }) {
            Quotas.Verdict.Allowed -> true

            is Quotas.Verdict.Misconfigured -> {
                // Only admins see the config error itself; everyone else gets a generic message.
                if (sender.admin) {
                    lang.send(sender, "quota.misconfigured_admin", "reason" to verdict.reason)
                } else {
                    lang.send(sender, "quota.misconfigured")
                }
                false
            }

            Quotas.Verdict.NoTier -> {
                lang.send(sender, "quota.no_tier")
                false
            }

            Quotas.Verdict.PlayerSpent -> {
                // The date tells the player when the daily window resets.
                lang.send(sender, "quota.player_spent", "date" to book.resets(settings.daily))
                false
            }

            Quotas.Verdict.ServerSpent -> {
                lang.send(sender, "quota.server_spent", "date" to book.resets(settings.daily))
                false
            }
        }
    }

    /**
     * The model [sender] may use, by operator status and model tier permissions.
     */
    fun model(sender: Audience): String? = config().models.of(sender.operator) { sender.can(Permissions.model(it)) }

    /**
     * Count what just got spent, when the quota is enabled and the amount is positive.
     */
    fun spent(player: UUID?, usd: Double) {
        // Zero or negative amounts, and anything spent while the quota is disabled, are never
        // recorded.
        if (config().quota.enabled && usd > 0.0) book.add(player, usd)
    }

    /** Logs a broken quota config. */
    fun report() {
        // A null error logs nothing.
        config().quota.error?.let {
            platform.log.severe("quota in config.yml is wrong: $it. Allay answers nobody until it's fixed")
        }
    }

    /** Tells an admin who joins about a broken quota config, a little after joining. */
    fun joined(player: PlayerAudience) {
        // With no error, nothing is scheduled.
        val error = config().quota.error ?: return

        // Checked at join time, before scheduling.
        if (!player.admin) return

        // The error captured at join is the one sent, even if the config changes during the delay.
        platform.scheduler.later(40L) {
            // The player may have left during the delay.
            if (player.online) locales.of(player).send(player, "quota.misconfigured_admin", "reason" to error)
        }
    }
}
