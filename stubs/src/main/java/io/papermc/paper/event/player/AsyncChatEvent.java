// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncChatEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Set<Audience> viewers;
    private Component message;
    private boolean cancelled;

    /**
     * Unlike Paper's, this stub keeps no chat renderer or original message, so message(Component)
     * only replaces the stored component.
     */
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(async);
        this.player = player;
        this.viewers = viewers;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
