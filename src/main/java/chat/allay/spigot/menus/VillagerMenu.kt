/*
 * Shows the found traders in a 54-slot inventory, five to a page, one per row. Each row puts the
 * trader's icon, level, distance and compass direction in slot 0, and up to eight offers with
 * price and stock after it. draw reads page to pick the rows; click changes page and redraws,
 * closes, or opens a trail to a trader.
 */
package chat.allay.spigot.menus

import chat.allay.core.Lang
import chat.allay.core.tools.Facts
import chat.allay.core.tools.TrailClock
import chat.allay.spigot.tools.Trails
import chat.allay.spigot.tools.Villagers
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.entity.Villager
import org.bukkit.plugin.Plugin

/**
 * The trader list: each row shows a trader and its offers. Clicking a trader's row shows a trail leading to it.
 */
class VillagerMenu(
    player: Player,
    private val plugin: Plugin,
    private val lang: Lang,
    private val found: List<Villagers.Found>,
) : Menu(player, 54, lang.text("menus.villagers.title")) {

    /**
     * Zero-based page index; page p shows entries p*5 through p*5+4.
     */
    private var page = 0

    override fun draw() {
        clear()

        // Row r fills slots r*9 to r*9+8, so on page 1 the third row is entry 7 in slots 18 to 26.
        found.drop(page * ROWS).take(ROWS).forEachIndexed { row, entry ->
            val start = row * 9
            val profession = Villagers.profession(entry.trader)
            // If the lookup comes back as its own key, meaning there is no translation, the raw
            // profession name is shown instead.
            val name = lang.text("professions.$profession").takeIf { it != "professions.$profession" } ?: profession

            // Where the trader stands and which sort of one it is.
            val dx = entry.trader.location.x - player.location.x
            val dz = entry.trader.location.z - player.location.z
            val info = mutableListOf(
                (entry.trader as? Villager)?.let {
                    lang.text("menus.villagers.level", "level" to it.villagerLevel)
                },
                lang.text("menus.villagers.where",
                    "distance" to Math.round(entry.distance),
                    "direction" to lang.text("directions.${Facts.direction(dx, dz)}")),
                lang.text("menus.villagers.path"),
            ).filterNotNull()

            set(start, icon(Villagers.icon(profession), "&e$name", info))

            // Only slots 1 to 8 of the row are free, so any further offers are not shown.
            entry.trades.take(8).forEachIndexed { index, offer ->
                val left = offer.maxUses - offer.uses
                val price = Villagers.prices(offer).joinToString(" + ") { Villagers.price(lang, it) }
                // When uses have reached maxUses, left is zero or below and the sold-out text is
                // shown.
                val stock = if (left > 0) lang.text("menus.villagers.left", "left" to left)
                            else lang.text("menus.villagers.out")

                set(start + 1 + index, offer.result.clone().lore(null, listOf(
                    lang.text("menus.villagers.price", "price" to price), stock)))
            }
        }

        // The arrows appear only when there is more than one page; click still checks the bounds
        // itself.
        if (found.size > ROWS) {
            set(PREVIOUS, icon(Material.SPECTRAL_ARROW, lang.text("menus.previous")))
            set(NEXT, icon(Material.SPECTRAL_ARROW, lang.text("menus.next")))
        }

        set(CLOSE, icon(Material.BARRIER, lang.text("menus.close")))
    }

    override fun click(slot: Int) {
        when (slot) {
            PREVIOUS -> { if (page > 0) { page--; press(); draw() }; return }
            NEXT     -> { if ((page + 1) * ROWS < found.size) { page++; press(); draw() }; return }
            CLOSE    -> { press(); player.closeInventory(); return }
        }

        // Any slot in a row counts, offers included: slot 21 on page 1 is row 2, which is entry
        // 1*5+2 = 7.
        val entry = found.getOrNull(page * ROWS + slot / 9) ?: return
        if (slot >= ROWS * 9) return // the bottom row holds only the controls.
        // A trader that is no longer valid gets no trail.
        if (!entry.trader.isValid) return

        player.closeInventory()
        player.playSound(player.location, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.6f, 1.4f)
        // The trail ends one block above the trader's location.
        Trails.show(plugin, player, entry.trader.location.add(0.0, 1.0, 0.0), TrailClock.fixed(15))
    }

    private companion object {
        /** Traders shown per page, one per row. */
        const val ROWS = 5
        const val PREVIOUS = 48
        const val NEXT = 50
        const val CLOSE = 53
    }
}
