package chat.allay.spigot.menus

import chat.allay.core.Legacy
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack

/** A chest inventory menu: filler tiles, icon buttons, and click and tick callbacks driven by [MenuListener]. */
abstract class Menu(val player: Player, size: Int, title: String) : InventoryHolder {
    /**
     * Passing this as holder is how MenuListener recognises a menu from any inventory view.
     */
    private val inventory: Inventory = Bukkit.createInventory(this, size, Legacy.color(title))

    override fun getInventory(): Inventory = inventory

    /** Called every second while the menu is open. The default does nothing. */
    open fun tick() = Unit

    /** Fills the inventory, and runs on open and after every click that changes state. */
    abstract fun draw()

    /** Handles a click on [slot]. */
    abstract fun click(slot: Int)

    /** Handles a click with its modifier, and defaults to the plain click. */
    open fun click(slot: Int, shift: Boolean) = click(slot)

    fun open() {
        // Drawing first means the player never sees an unfilled inventory.
        draw()
        player.openInventory(inventory)
    }

    protected fun set(slot: Int, item: ItemStack?) = inventory.setItem(slot, item)

    protected fun press() = player.playSound(player.location, Sound.UI_BUTTON_CLICK, 0.5f, 1.2f)

    protected fun clear() {
        inventory.clear()
        // Every slot gets a filler pane, so slots a subclass leaves unset still look filled.
        for (slot in 0 until inventory.size) inventory.setItem(slot, FILLER)
    }

    companion object {
        private val FILLER =
            icon(Material.GRAY_STAINED_GLASS_PANE).also {
                // The filler shows no tooltip on hover.
                it.itemMeta = it.itemMeta!!.apply { isHideTooltip = true }
            }

        /** Builds an item with a colored name and lore. */
        fun icon(material: Material, name: String? = null, lore: List<String> = emptyList(), amount: Int = 1): ItemStack =
            ItemStack(material, amount.coerceIn(1, material.maxStackSize))
                .lore(name, lore)

        /** Sets a colored name and appends colored lore lines. */
        fun ItemStack.lore(name: String?, lore: List<String>): ItemStack =
            apply {
                itemMeta?.let { meta ->
                    meta.apply {
                        if (name != null) {
                            setDisplayName(Legacy.color(name))
                        }
                        if (lore.isNotEmpty()) {
                            // Lore is appended, not replaced, so existing lines such as a bottle's
                            // stay above the new ones.
                            setLore((getLore() ?: emptyList<String>()) + lore.map(Legacy::color))
                        }
                    }
                    // The meta is a copy and must be written back to take effect.
                    itemMeta = meta
                }
            }
    }
}
