// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLocaleChangeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    private final String locale;

    public PlayerLocaleChangeEvent(Player who, String locale) { super(who); this.locale = locale; }

    public String getLocale() { return locale; }
}
