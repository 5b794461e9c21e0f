// Stand-in for GriefPrevention (no registry serves it): only what Allay calls.
package me.ryanhamshire.GriefPrevention;

import java.util.function.Supplier;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class Claim {
    public abstract Supplier<String> checkPermission(Player player, ClaimPermission permission, Event event);
}
