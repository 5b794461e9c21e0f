// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.event;

/** Each event class keeps one; the server finds the listeners for it by event class. */
public class HandlerList {
    public HandlerList() {}
}
