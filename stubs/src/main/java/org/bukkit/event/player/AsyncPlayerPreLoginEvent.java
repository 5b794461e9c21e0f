// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final InetAddress address;
    private final UUID uniqueId;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        super(true);
        this.address = address; this.uniqueId = uniqueId;
    }

    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    /** No plugin here refuses a login. */
    public Result getLoginResult() { return Result.ALLOWED; }
}
