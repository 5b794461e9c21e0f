package chat.allay.spigot.tools

import chat.allay.core.Lang

import org.bukkit.Material
import org.bukkit.entity.AbstractVillager
import org.bukkit.entity.Villager
import org.bukkit.entity.WanderingTrader
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.MerchantRecipe

/** The traders around a player and what they offer: the engine of the villager menu. */
object Villagers {
    /** A [trader] [distance] blocks away, with the [trades] that matter. */
    class Found(val trader: AbstractVillager, val distance: Double, val trades: List<MerchantRecipe>)

    /** Each profession's job-site block, its icon. */
    private val ICONS = mapOf(
        "armorer" to Material.BLAST_FURNACE, "butcher" to Material.SMOKER, "cartographer" to Material.CARTOGRAPHY_TABLE,
        "cleric" to Material.BREWING_STAND, "farmer" to Material.COMPOSTER, "fisherman" to Material.BARREL,
        "fletcher" to Material.FLETCHING_TABLE, "leatherworker" to Material.CAULDRON, "librarian" to Material.LECTERN,
        "mason" to Material.STONECUTTER, "shepherd" to Material.LOOM, "toolsmith" to Material.SMITHING_TABLE,
        "weaponsmith" to Material.GRINDSTONE, "wandering_trader" to Material.EMERALD,
    )

    /**
     * The traders within [radius] blocks of [player], nearest first, each with its trades; with [item], only the
     * trades that give or take it, and only traders that have one.
     */
    fun around(player: Player, radius: Int, item: Material?): List<Found> {
        val at = player.location
        val r = radius.toDouble()
        return player.getNearbyEntities(r, r, r).asSequence()
            .filterIsInstance<AbstractVillager>()
            .filter { it.isValid && it.location.distance(at) <= r }
            .map { trader ->
                val trades = trader.recipes.filter { offer ->
                    item == null || offer.result.type == item || offer.ingredients.any { it.type == item }
                }
                Found(trader, trader.location.distance(at), trades)
            }
            .filter { it.trades.isNotEmpty() }
            .sortedBy { it.distance }
            .toList()
    }

    /** The trader's profession id (`librarian`, `wandering_trader` …). */
    fun profession(trader: AbstractVillager): String = when (trader) {
        is Villager -> trader.profession.key.key
        is WanderingTrader -> "wandering_trader"
        else -> "none"
    }

    /** The icon of a [profession]. */
    fun icon(profession: String): Material = ICONS[profession] ?: Material.VILLAGER_SPAWN_EGG

    /** What the [offer] costs, one stack per ingredient. */
    fun prices(offer: MerchantRecipe): List<ItemStack> = offer.ingredients.filter { !it.type.isAir && it.amount > 0 }

    /** One price as the player reads it: how many of which item. */
    fun price(lang: Lang, stack: ItemStack): String {
        val meta = stack.itemMeta
        val name = if (meta != null && meta.hasDisplayName()) meta.displayName else stack.type.key.key.replace('_', ' ')
        return lang.text("menus.villagers.item", "count" to stack.amount, "item" to name)
    }
}
