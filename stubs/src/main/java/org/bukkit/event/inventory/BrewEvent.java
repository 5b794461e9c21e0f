// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.BrewerInventory;

/** A brewing stand finished a brew; the bottles change after the event. */
public class BrewEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final BrewerInventory contents;
    private final int fuelLevel;

    public BrewEvent(Block brewer, BrewerInventory contents, int fuelLevel) {
        super(brewer); this.contents = contents; this.fuelLevel = fuelLevel;
    }

    public BrewerInventory getContents() { return contents; }
    public int getFuelLevel() { return fuelLevel; }
}
