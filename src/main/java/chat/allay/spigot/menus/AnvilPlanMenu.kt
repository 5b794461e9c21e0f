/*
 * Shows an anvil merge plan as a paged 54-slot menu. draw fills up to five rows with one step
 * each, then the bottom row with paging arrows, the plan total and a close button. click changes
 * page and redraws, or closes the inventory.
 */
package chat.allay.spigot.menus

import chat.allay.core.Lang
import chat.allay.core.tools.AnvilTargets
import chat.allay.core.tools.Mechanics
import chat.allay.spigot.tools.Anvils
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * An anvil merge plan, five steps per page. Each row shows the two pieces a merge joins, the
 * result and its cost.
 */
class AnvilPlanMenu(
    player: Player,
    private val lang: Lang,
    private val planned: Anvils.Planned
) : Menu(player, 54, lang.text("menus.anvil.title")) {

    private val steps = planned.plan.steps
    /**
     * Every rendered result uses the first source's material, so an empty source list makes
     * first() throw.
     */
    private val type = planned.sources.first().item.type
    /**
     * Zero-based; page p shows steps p*5 to p*5+4.
     */
    private var page = 0

    override fun draw() {
        clear()
        // Row i takes slots i*9 to i*9+8, and n numbers steps across pages, so page 1, row 0 is
        // step 6.
        steps.drop(page * ROWS).take(ROWS).forEachIndexed { i, step ->
            val n = page * ROWS + i + 1
            val base = i * 9
            set(base, piece(step.left))
            set(base + 1, icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, lang.text("menus.enchant.plus")))
            set(base + 2, piece(step.right))
            set(base + 3, icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, lang.text("menus.enchant.result")))
            set(base + 4, Anvils.render(type, step.result))
            set(base + 6, icon(
                Material.EXPERIENCE_BOTTLE,
                lang.text("menus.enchant.step", "n" to n, "cost" to step.cost),
                listOfNotNull(lang.text("menus.enchant.too_expensive").takeIf { step.cost >= Mechanics.TOO_EXPENSIVE }),
                maxOf(1, step.cost)
            ))
        }
        // The arrows appear only when the plan needs more than one page.
        if (steps.size > ROWS) {
            set(PREVIOUS, icon(Material.SPECTRAL_ARROW, lang.text("menus.previous")))
            set(NEXT, icon(Material.SPECTRAL_ARROW, lang.text("menus.next")))
        }
        set(TOTAL, icon(
            Material.ANVIL,
            lang.text("menus.enchant.total", "total" to planned.plan.total),
            listOfNotNull(lang.text("menus.enchant.too_expensive").takeIf { planned.plan.tooExpensive })
        ))
        set(CLOSE, icon(Material.BARRIER, lang.text("menus.close")))
    }

    /**
     * A single source piece, labelled with where it sits in the inventory; a merged piece, shown as
     * the result of the step that made it.
     */
    private fun piece(sources: List<Int>): ItemStack {
        // A piece is a list of indexes into the planned sources; one index means an item still in
        // the inventory.
        if (sources.size == 1) return sources.single().let { index ->
            val source = planned.sources[index]
            // Branches are tried in order, so the held slot reads as the hand even though it is in
            // the hotbar; slot 22 falls through to row 2, column 5.
            val where = when (val slot = source.slot) {
                planned.hand -> lang.text("menus.anvil.hand")
                in 0 until 9 -> lang.text("menus.anvil.hotbar", "n" to slot + 1)
                in AnvilTargets.ARMOR -> lang.text("menus.anvil.worn")
                40 -> lang.text("menus.anvil.offhand")
                else -> lang.text("menus.anvil.inventory", "row" to (slot - 9) / 9 + 1, "column" to (slot - 9) % 9 + 1)
            }
            // The one-item copy leaves the real stack unchanged.
            source.item.clone().apply { amount = 1 }.lore(null, listOf(where))
        }

        // Finds the step whose left and right indexes together equal this piece's in any order, so
        // [2, 0] matches a step joining [0] with [2].
        val merge = steps.first { listOf(it.left, it.right).flatten().sorted() == sources.sorted() }
        return Anvils.render(type, merge.result).lore(null, listOf(lang.text("menus.anvil.made")))
    }

    override fun click(slot: Int) {
        when (slot) {
            PREVIOUS -> if (page > 0) { page--; press(); draw() }
            // Moves on only while the next page has a step; with 7 steps, pages 0 and 1 exist.
            NEXT -> if ((page + 1) * ROWS < steps.size) { page++; press(); draw() }
            CLOSE -> {
                press()
                player.closeInventory()
            }
        }
    }

    /**
     * Slots 48 to 50 and 53 sit in the bottom row, below the step rows in slots 0 to 44.
     */
    private companion object {
        const val ROWS = 5
        const val PREVIOUS = 48
        const val NEXT = 50
        const val TOTAL = 49
        const val CLOSE = 53
    }
}
