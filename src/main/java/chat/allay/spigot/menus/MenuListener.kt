/*
 * Routes inventory events to open menus and calls their tick once a second, finding a menu as the
 * holder of a view's top inventory. Item moves that touch a menu are cancelled, and only the
 * owning player's clicks in the top inventory reach Menu.click. stop ends the timer and closes any
 * open menus.
 */
package chat.allay.spigot.menus

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

class MenuListener(plugin: Plugin) : Listener {
    private val ticker: BukkitTask =
        plugin.server.scheduler.runTaskTimer(
            plugin,
            Runnable {
                // Begins after 20 ticks and repeats every 20, about one second.
                plugin.server.onlinePlayers.forEach { (it.openInventory.topInventory.holder as? Menu)?.tick() }
            },
            20L,
            20L,
        )

    /**
     * LOWEST runs first, so later handlers already see the click cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onClick(event: InventoryClickEvent) {
        val menu = event.view.topInventory.holder as? Menu ?: return
        // Cancelled also for clicks in the player's own inventory, so shift-clicks can't move
        // items into the menu.
        event.isCancelled = true
        // Only clicks by the menu's own player inside the menu reach it.
        if (event.clickedInventory != event.view.topInventory || event.whoClicked != menu.player) {
            return
        }
        // For the top inventory, the raw slot equals the menu slot.
        menu.click(event.rawSlot, event.isShiftClick)
    }

    @EventHandler(priority = EventPriority.LOWEST)
    fun onDrag(event: InventoryDragEvent) {
        if (event.view.topInventory.holder is Menu) {
            event.isCancelled = true
        }
    }

    /** Blocks hoppers and plugins from moving items into or out of a menu. */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onMove(event: InventoryMoveItemEvent) {
        if (event.source.holder is Menu || event.destination.holder is Menu) {
            event.isCancelled = true
        }
    }

    fun stop() {
        ticker.cancel()
        Bukkit.getOnlinePlayers()
            .filter { it.openInventory.topInventory.holder is Menu }
            .forEach { it.closeInventory() }
    }
}
