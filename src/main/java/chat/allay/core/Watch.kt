package chat.allay.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.time.ZoneId

/**
 * Watches the hosted subscription (`allay.watch`): polls [Billing.status], keeps the last answer in [status], and
 * tells the admins online and the console what [Announcements] finds new. Nothing is polled with BYOK or without
 * a licence or token, and a gateway without billing (404) is left alone.
 */
class Watch(
    private val billing: Billing,
    private val announcements: Announcements,
    private val credentials: Credentials,
    private val platform: Platform,
    private val locales: Locales,
    private val scope: CoroutineScope,
    /** The zone a viewer's dates are shown in. */
    private val zone: (Audience) -> ZoneId,
    private val period: Long = PERIOD_MS,
) {
    /** The last status the service gave, or null before the first. */
    @Volatile
    var status: LicenseStatus? = null
        private set

    private var job: Job? = null

    /** Starts polling, the first time a little after start-up. */
    fun start() {
        job = scope.launch(Dispatchers.IO) {
            delay(FIRST_MS)
            while (isActive) {
                if (!check()) return@launch
                delay(period)
            }
        }
    }

    fun stop() {
        job?.cancel()
    }

    /** One poll; false once there is nothing to watch on this gateway. */
    suspend fun check(): Boolean {
        if (credentials.byok || (credentials.token == null && billing.license.read() == null)) return true
        val fresh = try {
            billing.status()
        } catch (error: ApiErrorException) {
            if (error.apiError.statusCode == 404) return false
            platform.log.warning("Couldn't read the subscription's status: ${error.apiError.code}")
            return true
        } catch (error: Exception) {
            platform.log.warning("Couldn't read the subscription's status: ${error.javaClass.simpleName}")
            return true
        }
        status = fresh
        val notices = announcements.check(fresh)
        if (notices.isNotEmpty()) platform.scheduler.main { notices.forEach(::tell) }
        return true
    }

    /** Tells the console and every admin online. */
    private fun tell(notice: Notice) {
        val console = locales.of(null)
        platform.log.info(Legacy.strip(Legacy.color(text(console, notice, ZoneId.of("UTC")))))
        for (admin in platform.players.filter { it.admin }) {
            val lang = locales.of(admin)
            val line = Line.Text(Legacy.color(text(lang, notice, zone(admin))))
            // Running low or running out comes with the way to pay.
            admin.send(if (notice is Notice.Paid) Line(listOf(line)) else Line(listOf(line, Line.SPACE, Line.Button(
                Legacy.color(lang.text("billing.hint.link")), Legacy.color(lang.text("billing.notice.renew_hover")),
                Line.Click.Run("/allay link"),
            ))))
        }
    }

    private fun text(lang: Lang, notice: Notice, zone: ZoneId): String = when (notice) {
        is Notice.Paid -> lang.text("billing.notice.paid", "date" to (BillingDates.format(lang, notice.until, zone) ?: "?"))
        is Notice.Quota -> lang.text("billing.notice.quota",
            "percent" to notice.level, "date" to (BillingDates.format(lang, notice.resetsAt, zone) ?: "?"))
        is Notice.Expiring -> lang.text("billing.notice.expiring", "date" to (BillingDates.format(lang, notice.until, zone) ?: "?"))
    }

    companion object {
        /** Between two polls: half an hour. */
        const val PERIOD_MS = 30L * 60 * 1000

        /** Before the first poll. */
        private const val FIRST_MS = 20_000L
    }
}
