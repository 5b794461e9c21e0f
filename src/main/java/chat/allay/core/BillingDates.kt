package chat.allay.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a billing date for a language; the year is shown only when it differs from the current one.
 */
object BillingDates {
    fun format(lang: Lang, iso: String?, zone: ZoneId, now: Instant = Instant.now()): String? {
        // An absent or unparseable date gives null, not a fallback string.
        val instant = iso?.let(::instant) ?: return null
        val date = instant.atZone(zone)
        // Years are compared in zone, so a date near New Year follows that zone.
        val key = if (date.year == now.atZone(zone).year) "billing.date" else "billing.date_year"
        val locale = Locale.forLanguageTag(lang.code.replace('_', '-'))
        // If a translation's pattern ever turns sour, a date is still a better answer than the error.
        return runCatching {
            date.format(DateTimeFormatter.ofPattern(lang.text(key), locale))
        }.getOrElse { date.toLocalDate().toString() }
    }
}
