package chat.allay.core.tools

import chat.allay.core.PlayerData
import java.text.Collator
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID

/**
 * Players' time zones: the one a player chose, kept in [PlayerData], else the main zone of the player's country,
 * else the configured one, else UTC.
 */
class TimeZones(
    private val data: PlayerData,
    /** The player's geoip country, while connected. */
    private val countries: (UUID) -> String?,
    /** The configured zone (`time.zone`). */
    private val configured: () -> String?,
) {
    /** The zone id the player is in, as far as Allay knows. */
    fun of(player: UUID): String =
        chosen(player)?.takeIf { parse(it) != null }
            ?: country(player)?.let(::zoneOf)
            ?: configured()?.trim()?.takeIf { parse(it) != null }
            ?: "UTC"

    /** The zone the player picked, or null while it follows the country. */
    fun chosen(player: UUID): String? = data.of(player).timezone

    fun set(player: UUID, zone: String) {
        data.update(player) { it.copy(timezone = zone) }
    }

    /** Hands the zone back to the country and the config. */
    fun forget(player: UUID) {
        data.update(player) { it.copy(timezone = null) }
    }

    /** The player's ISO country, or null when unknown. */
    fun country(player: UUID): String? = countries(player)

    /** What a zone looks like in a list: its city, its name, its offset now and the time there. */
    class Label(val city: String, val name: String, val offset: String, val time: String)

    companion object {
        /** Zone ids by upper-case ISO country, the main zone first; only zones this Java knows. */
        private val ZONES: Map<String, List<String>> by lazy {
            val known = ZoneId.getAvailableZoneIds()
            val text = TimeZones::class.java.getResourceAsStream("/timezones.txt")?.use { it.reader().readText() } ?: ""
            text.lineSequence()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.trim().split(' ') }
                .associate { it.first() to it.drop(1).filter(known::contains) }
                .filterValues { it.isNotEmpty() }
        }

        /** The zones of an ISO country, the main one first; empty for an unknown country. */
        fun zonesOf(country: String): List<String> = ZONES[country.uppercase()].orEmpty()

        /** The main zone of an ISO country. */
        fun zoneOf(country: String): String? = zonesOf(country).firstOrNull()

        /** Every country with zones, sorted by its name in [locale]. */
        fun countries(locale: Locale): List<String> {
            val collator = Collator.getInstance(locale)
            return ZONES.keys.sortedWith(compareBy(collator) { countryName(it, locale) })
        }

        /** A country's name in [locale], or the code itself when Java has none. */
        fun countryName(code: String, locale: Locale): String =
            Locale("", code.uppercase()).getDisplayCountry(locale).ifEmpty { code.uppercase() }

        fun label(id: String, locale: Locale): Label {
            val zone = ZoneId.of(id)
            val now = ZonedDateTime.now(zone)
            val offset = now.offset
            return Label(
                city = id.substringAfterLast('/').replace('_', ' '),
                name = zone.getDisplayName(TextStyle.FULL, locale),
                // "UTC", "UTC+2", "UTC+5:30", "UTC-3"
                offset = if (offset == ZoneOffset.UTC) "UTC"
                    else "UTC" + offset.id.replace(":00", "").replace(Regex("([+-])0(\\d)"), "$1$2"),
                time = now.format(DateTimeFormatter.ofPattern("HH:mm")),
            )
        }

        /** The zone of an id, or null when it is blank or unknown. */
        fun parse(id: String?): ZoneId? =
            id?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { ZoneId.of(it) }.getOrNull() }
    }
}
