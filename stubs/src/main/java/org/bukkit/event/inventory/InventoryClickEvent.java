// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    private final int rawSlot;
    private final boolean shiftClick;

    /** A click on a raw slot of the view: the top inventory's slots first, then the bottom's; -999 is outside. */
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shiftClick) {
        super(view);
        this.rawSlot = rawSlot;
        this.shiftClick = shiftClick;
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shiftClick; }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        int top = transaction.getTopInventory().getSize();
        return rawSlot < top ? transaction.getTopInventory() : transaction.getBottomInventory();
    }
}
