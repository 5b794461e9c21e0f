/*
 * Renders a brewing chain in a 54-slot chest. Each of up to five rows shows one step's input
 * bottle, reagent and output bottle, and the bottom row holds fuel, the target bottle and the
 * buttons. The page field picks which five steps draw shows, and click changes it and redraws.
 */
package chat.allay.spigot.menus

import chat.allay.core.Lang
import chat.allay.core.tools.Brewing
import chat.allay.spigot.tools.BrewingRecipes
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/** Shows a brewing chain, five steps a page, with the fuel and the target bottle below. */
class BrewingMenu(
    player: Player,
    private val lang: Lang,
    private val target: Brewing.Bottle,
    private val chain: List<Brewing.Brew>,
) : Menu(player, 9 * (ROWS + 1), lang.text("menus.brewing.title")) {
    /**
     * Zero-based, so page 2 shows steps 11 to 15.
     */
    private var page = 0

    private companion object {
        const val ROWS = 5
        /**
         * The bottom row starts at slot 45, so PREVIOUS, TARGET and NEXT are 48 to 50 and CLOSE is
         * 53, the last slot.
         */
        const val FUEL = 9 * ROWS
        const val PREVIOUS = FUEL + 3
        const val TARGET = FUEL + 4
        const val NEXT = FUEL + 5
        const val CLOSE = 9 * ROWS + 8
    }

    override fun draw() {
        clear()
        chain.drop(page * ROWS).take(ROWS).forEachIndexed { row, brew ->
            val n = page * ROWS + row + 1
            // Column 0 stays filler; row 2 on page 1 gives n = 8 and slots 19 to 23.
            val start = row * 9 + 1
            set(start, BrewingRecipes.bottle(brew.from).lore(null, listOf(lang.text("menus.brewing.bottle"))))
            set(start + 1, icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, lang.text("menus.enchant.plus")))
            set(start + 2, reagent(brew.reagent))
            set(start + 3, icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, lang.text("menus.enchant.result")))
            set(
                start + 4,
                BrewingRecipes.bottle(brew.to)
                    .lore(null, listOf(lang.text("menus.brewing.step", "n" to n, "total" to chain.size))),
            )
        }
        set(FUEL, icon(Material.BLAZE_POWDER, lang.text("menus.brewing.fuel"), listOf(lang.text("menus.brewing.fuel_hint"))))
        set(TARGET, BrewingRecipes.bottle(target).lore(null, listOf(lang.text("menus.brewing.target"))))
        // Arrows only show when there is more than one page, but click checks the bounds on its
        // own.
        if (chain.size > ROWS) {
            set(PREVIOUS, icon(Material.SPECTRAL_ARROW, lang.text("menus.previous")))
            set(NEXT, icon(Material.SPECTRAL_ARROW, lang.text("menus.next")))
        }
        set(CLOSE, icon(Material.BARRIER, lang.text("menus.close")))
    }

    /**
     * Ids that matchMaterial can't resolve show as a barrier.
     */
    private fun reagent(id: String): ItemStack =
        icon(Material.matchMaterial(id) ?: Material.BARRIER)

    override fun click(slot: Int) {
        when (slot) {
            PREVIOUS -> if (page > 0) {
                page--
                press()
                draw()
            }
            // With 12 steps, page 1 advances because 10 < 12, but page 2 doesn't because 15 ≥ 12.
            NEXT -> if ((page + 1) * ROWS < chain.size) {
                page++
                press()
                draw()
            }
            CLOSE -> {
                press()
                player.closeInventory()
            }
        }
    }
}
