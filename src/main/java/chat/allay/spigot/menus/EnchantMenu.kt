package chat.allay.spigot.menus

import chat.allay.core.Lang
import org.bukkit.Material
import org.bukkit.Registry
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.EnchantmentStorageMeta

/**
 * The enchantments that go on an item, each as a book at its highest level, marked where the item already
 * has it or has one it clashes with. The item itself sits in the bottom row.
 */
class EnchantMenu(
    player: Player,
    private val lang: Lang,
    private val item: ItemStack,
) : Menu(player, size(applicable(item).size), lang.text("menus.enchant.title")) {

    private val enchantments = applicable(item).take(MAX)

    /** The controls sit in the bottom row: the item in the middle, close at the end. */
    private val shown = inventory.size - 5
    private val close = inventory.size - 1

    override fun draw() {
        clear()
        enchantments.forEachIndexed { slot, enchantment ->
            val has = item.getEnchantmentLevel(enchantment)
            // An enchantment clashes with itself, so only the others on the item count here.
            val clashes = item.enchantments.keys.any { it != enchantment && it.conflictsWith(enchantment) }
            set(slot, book(enchantment).lore(null, listOfNotNull(
                lang.text("menus.enchant.has", "level" to has).takeIf { has > 0 },
                lang.text("menus.enchant.conflicts").takeIf { clashes },
            )))
        }
        set(shown, item.clone())
        set(close, icon(Material.BARRIER, lang.text("menus.close")))
    }

    /** An enchanted book holding [enchantment] at its highest level, so the game names it in its own language. */
    private fun book(enchantment: Enchantment): ItemStack = ItemStack(Material.ENCHANTED_BOOK).apply {
        val meta = itemMeta as? EnchantmentStorageMeta ?: return@apply
        meta.addStoredEnchant(enchantment, enchantment.maxLevel, true)
        itemMeta = meta
    }

    override fun click(slot: Int) {
        if (slot == close) {
            press()
            player.closeInventory()
        }
    }

    companion object {
        /** Enchantments shown: five rows, the bottom row holds the controls. */
        private const val MAX = 45

        /** Rows enough for [count] enchantments, and one for the controls. */
        private fun size(count: Int) = (minOf(MAX, maxOf(1, count)) + 8) / 9 * 9 + 9

        /** The enchantments that can go on [item], by name. */
        fun applicable(item: ItemStack): Collection<Enchantment> =
            Registry.ENCHANTMENT.filter { it.canEnchantItem(item) }.sortedBy { it.key.key }
    }
}
