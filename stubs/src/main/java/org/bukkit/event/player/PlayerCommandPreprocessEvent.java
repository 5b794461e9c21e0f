// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    private String message;

    public PlayerCommandPreprocessEvent(Player who, String message) { super(who); this.message = message; }

    public String getMessage() { return message; }
    /**
     * Accepts null or empty text, which Bukkit's setMessage rejects with an exception.
     */
    public void setMessage(String command) { this.message = command; }
}
