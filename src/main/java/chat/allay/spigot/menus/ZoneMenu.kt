package chat.allay.spigot.menus

import chat.allay.core.Locales
import chat.allay.core.tools.TimeZones
import chat.allay.spigot.audience
import chat.allay.spigot.of
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Lets a player pick a time zone: first a country, then one of its zones.
 */
class ZoneMenu(
    player: Player,
    private val locales: Locales,
    private val zones: TimeZones,
    /** Called when the menu is left. */
    private val back: () -> Unit,
) : Menu(player, 54, locales.of(player).text("menus.zone.title")) {

    /** null while choosing a country, otherwise whose zones are being shown. Starts at the player's own country if known. */
    private var country: String? =
        zones.country(player.uniqueId)?.uppercase()?.takeIf { TimeZones.zonesOf(it).isNotEmpty() }

    private var page = 0

    /**
     * Locale.forLanguageTag expects hyphens, so a code such as "en_us" becomes "en-us".
     */
    private val locale get() = Locale.forLanguageTag(locales.code(player.audience).replace('_', '-'))

    /** The rows shown: the countries, or the zones of the chosen one. */
    private fun entries(): List<String> = country?.let { code ->
        val all = TimeZones.zonesOf(code)
        // The first zone stays first; the rest go from the largest offset down.
        listOf(all.first()) + all.drop(1).sortedBy { ZoneId.of(it).rules.getOffset(Instant.now()) }
    } ?: TimeZones.countries(locale)

    /**
     * Rounds up and never drops below one page: 100 countries give (100 + 44) / 45 = 3 pages, and
     * an empty list still gives 1.
     */
    private val pages get() = maxOf(1, (entries().size + SLOTS - 1) / SLOTS)

    override fun draw() {
        clear()
        val lang = locales.of(player)
        // null means no zone has been chosen, so the automatic one applies.
        val current = zones.chosen(player.uniqueId)

        entries().drop(page * SLOTS).take(SLOTS).forEachIndexed { slot, id ->
            if (country != null) {
                val zone = TimeZones.label(id, locale)
                set(slot, shine(icon(Material.CLOCK, "&e${zone.city}", listOf(
                    "&f${zone.name}",
                    lang.text("menus.zone.zone_lore", "offset" to zone.offset, "time" to zone.time),
                    "&8$id",
                    "",
                    lang.text(if (id == current) "menus.zone.current" else "menus.zone.pick"),
                )), id == current))
            } else {
                val total = TimeZones.zonesOf(id).size
                set(slot, icon(Material.MAP, "&e${TimeZones.countryName(id, locale)}", listOf(
                    lang.text("menus.zone.country_lore", "count" to total),
                    "&8$id",
                )))
            }
        }

        if (page > 0) set(PREV, icon(Material.ARROW, lang.text("menus.zone.prev"),
            listOf(lang.text("menus.zone.page", "page" to page + 1, "pages" to pages))))
        if (page < pages - 1) set(NEXT, icon(Material.ARROW, lang.text("menus.zone.next"),
            listOf(lang.text("menus.zone.page", "page" to page + 1, "pages" to pages))))

        // How to get the automatic behaviour back, resolved the way it will actually resolve.
        val automatic = zones.country(player.uniqueId)?.let(TimeZones::zoneOf)
        set(AUTO, shine(icon(Material.COMPASS, lang.text("menus.zone.auto"),
            listOfNotNull(
                automatic?.let { lang.text("menus.zone.auto_what", "zone" to it) },
                "",
                lang.text(if (current == null) "menus.zone.current" else "menus.zone.pick"),
            )), current == null))

        country?.let {
            set(OTHER, icon(Material.FILLED_MAP, lang.text("menus.zone.other"),
                listOf(lang.text("menus.zone.other_what", "country" to TimeZones.countryName(it, locale)))))
        }

        set(BACK, icon(Material.BARRIER, lang.text("menus.back")))
    }

    /**
     * Bukkit's itemMeta hands out a copy, so the edited meta must be set back. A false override
     * also forces any glint off.
     */
    private fun shine(stack: ItemStack, on: Boolean) = stack.also {
        val meta = it.itemMeta
        meta?.setEnchantmentGlintOverride(on)
        it.itemMeta = meta
    }

    override fun click(slot: Int) {
        when (slot) {
            // Clearing the stored choice brings back the zone picked automatically from the
            // player's country.
            AUTO -> { zones.forget(player.uniqueId); press(); back(); return }
            BACK -> { press(); back(); return }
            // Only acts while zones are shown, and goes back to the first page of countries.
            OTHER -> if (country != null) { press(); country = null; page = 0; draw() }
            PREV -> if (page > 0) { press(); page--; draw() }
            NEXT -> if (page < pages - 1) { press(); page++; draw() }
            in 0 until SLOTS -> {
                // Empty slots on the last page have no entry and are ignored.
                val id = entries().getOrNull(page * SLOTS + slot) ?: return
                press()
                // The first pick only opens that country's zones; the second stores the zone and
                // leaves.
                if (country == null) { country = id; page = 0; draw() }
                else { zones.set(player.uniqueId, id); back() }
            }
        }
    }

    private companion object {
        /** Slots for entries; the bottom row holds the controls. */
        const val SLOTS = 45
        /**
         * The controls start at 45, just past the entry slots, so clicks on them never fall into
         * the entry range.
         */
        const val PREV = 45
        const val AUTO = 47
        const val BACK = 49
        const val OTHER = 51
        const val NEXT = 53
    }
}
