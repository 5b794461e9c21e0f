package chat.allay.core

import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import java.util.logging.Logger

/**
 * The dollar quota of [QuotaSettings]: `monthly_usd` is the server's budget for the month (with `daily`, unlocked
 * day by day), and each player may use the share of it that their weight gives, the highest weight of all tiers
 * getting all of it.
 */
object Quotas {
    /** Whether one more ask may be answered. */
    sealed class Verdict {
        object Allowed : Verdict()
        class Misconfigured(val reason: String) : Verdict()
        /** The asker holds no tier. */
        object NoTier : Verdict()
        /** The asker's share is used up. */
        object PlayerSpent : Verdict()
        /** The server's budget is used up. */
        object ServerSpent : Verdict()
    }

    fun check(
        settings: QuotaSettings,
        book: QuotaBook,
        player: UUID?,
        operator: Boolean,
        now: ZonedDateTime = ZonedDateTime.now(book.zone),
        holds: (String) -> Boolean,
    ): Verdict {
        if (!settings.enabled) return Verdict.Allowed
        settings.error?.let { return Verdict.Misconfigured(it) }
        val weight = settings.weight(operator, holds)
        if (weight <= 0.0) return Verdict.NoTier
        val unlocked = settings.unlocked(now)
        if (book.total() >= unlocked) return Verdict.ServerSpent
        val top = settings.tiers.values.maxOrNull() ?: weight
        if (player != null && book.spent(player) >= unlocked * weight / top) return Verdict.PlayerSpent
        return Verdict.Allowed
    }
}

/**
 * The dollars spent this month, by player and in all, kept in `quota.json` in [folder]; a new month starts empty.
 */
class QuotaBook(
    folder: File,
    private val log: Logger,
    val zone: ZoneId = ZoneId.systemDefault(),
    private val today: () -> LocalDate = { LocalDate.now(zone) },
) {
    private val file = File(folder, "quota.json")
    private var month: YearMonth = YearMonth.from(today())
    /** Dollars by player; the console's under [SERVER]. */
    private val spent = HashMap<String, Double>()

    init {
        runCatching {
            if (file.isFile) {
                val saved = Protocol.json.decodeFromString(Saved.serializer(), file.readText())
                if (saved.month == month.toString()) spent += saved.spent
            }
        }.onFailure { log.warning("Couldn't read quota.json: ${it.message}; the month's spending starts at 0") }
    }

    /** Books [usd] spent by [player] (null: the console). */
    @Synchronized
    fun add(player: UUID?, usd: Double) {
        roll()
        spent.merge(player?.toString() ?: SERVER, usd, Double::plus)
        save()
    }

    /** What [player] spent this month. */
    @Synchronized
    fun spent(player: UUID): Double {
        roll()
        return spent[player.toString()] ?: 0.0
    }

    /** What everyone spent this month. */
    @Synchronized
    fun total(): Double {
        roll()
        return spent.values.sum()
    }

    /** When more budget comes: tomorrow when it is unlocked daily, else the first of next month. */
    fun resets(daily: Boolean): String = (if (daily) today().plusDays(1) else month.plusMonths(1).atDay(1)).toString()

    private fun roll() {
        val now = YearMonth.from(today())
        if (now != month) {
            month = now
            spent.clear()
        }
    }

    private fun save() = runCatching {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(Protocol.json.encodeToString(Saved.serializer(), Saved(month.toString(), HashMap(spent))))
        java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }.onFailure { log.warning("Couldn't save quota.json: ${it.message}") }

    @kotlinx.serialization.Serializable
    private class Saved(val month: String, val spent: Map<String, Double>)

    private companion object {
        const val SERVER = "server"
    }
}
