package chat.allay.spigot.menus

import chat.allay.core.Lang
import chat.allay.core.building.EstimateSheet
import chat.allay.core.building.Materials
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Shows an estimated resource list: a summary item at the beginning, extra needs in the top row, and the
 * materials below, glinting where there are enough.
 *
 * @param rows Estimated rows to display in chest inventory slots.
 * @param estimate Tools, water and free sources to show before the item grid when any are needed.
 * @param unobtainable Unobtainable materials with the needed amounts.
 * @param name Localized material name lookup.
 */
class EstimateMenu(
    player: Player,
    private val lang: Lang,
    title: String,
    rows: List<EstimateSheet.Row>,
    private val estimate: Materials.Estimate,
    private val unobtainable: Map<String, Int>,
    private val creative: Boolean,
    private val name: (String) -> String,
) : Menu(player, 9 * 6, lang.text("previews.estimate.title", "title" to title)) {
    /**
     * Only ids that resolve to an item material are kept, so every row can get an icon. Sorting
     * depends on creative.
     */
    private val rows = EstimateSheet.sorted(rows.filter { Material.matchMaterial(it.item)?.isItem == true }, creative)
    /**
     * The page count is taken from the filtered rows, so dropped ids never make an empty page.
     */
    private val pages = EstimateSheet.pages(this.rows)
    private var page = 0

    override fun draw() {
        clear()
        // The summary counts only the filtered rows, not the full list.
        val (summary, lore) = EstimateSheet.summary(lang, rows, creative)
        set(
            0,
            icon(
                Material.WRITABLE_BOOK,
                summary,
                lore + if (pages > 1) listOf(EstimateSheet.page(lang, page, pages)) else emptyList(),
            ),
        )
        // Tools the build needs.
        estimate.tools["hoe"]?.let { set(2, icon(Material.WOODEN_HOE, EstimateSheet.tool(lang, "hoe", it))) }
        // Only hoe and shovel are drawn. Other tool keys in the estimate get no slot.
        estimate.tools["shovel"]?.let { set(3, icon(Material.WOODEN_SHOVEL, EstimateSheet.tool(lang, "shovel", it))) }
        if (estimate.water) {
            set(4, icon(Material.WATER_BUCKET, EstimateSheet.water(lang)))
        }
        if (unobtainable.isNotEmpty()) {
            set(5, icon(Material.BARRIER, EstimateSheet.unobtainable(lang, unobtainable, name)))
        }
        // Free sources, lumped together.
        if (estimate.free.isNotEmpty()) {
            set(6, icon(Material.PLAYER_HEAD, EstimateSheet.free(lang, estimate.free.values.sum())))
        }
        if (page > 0) {
            set(7, icon(Material.ARROW, lang.text("menus.previous")))
        }
        if (page < pages - 1) {
            set(8, icon(Material.ARROW, lang.text("menus.next")))
        }
        // Materials fill slots 9-53, 45 per page, because the top row is taken by the summary,
        // needs and arrows. Page index 1 shows rows 45-89.
        rows.drop(page * EstimateSheet.PER_PAGE).take(EstimateSheet.PER_PAGE).forEachIndexed { i, row ->
            val material = Material.matchMaterial(row.item) ?: return@forEachIndexed
            set(9 + i, icon(material, null, EstimateSheet.lore(lang, row, creative), EstimateSheet.amount(row, creative)).enough(!creative && row.short == 0))
        }
    }

    /**
     * itemMeta hands back a copy, so the change counts only after it is assigned back.
     */
    private fun ItemStack.enough(on: Boolean): ItemStack {
        val meta = itemMeta
        meta?.setEnchantmentGlintOverride(on)
        itemMeta = meta
        return this
    }

    override fun click(slot: Int) {
        when (slot) {
            // Slot 7 gets clicks even while it shows filler, so the bound is checked here too.
            7 -> if (page > 0) {
                page--
                press()
                draw()
            }
            8 -> if (page < pages - 1) {
                page++
                press()
                draw()
            }
        }
    }
}
