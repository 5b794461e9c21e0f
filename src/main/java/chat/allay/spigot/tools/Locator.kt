package chat.allay.spigot.tools

import chat.allay.spigot.Vanish

import org.bukkit.entity.Player

/** Finds players for someone who wants the way to them. */
object Locator {
    /** The online player of [name] (any letter case) whom [viewer] may know of, or null. */
    fun named(viewer: Player, name: String): Player? =
        viewer.server.getPlayerExact(name)?.takeIf { Vanish.visible(viewer, it) }

    /** Whether [viewer] may be shown the way to [target] now: online, in the same world, and not vanished. */
    fun shows(viewer: Player, target: Player): Boolean =
        target.isOnline && target.world == viewer.world && Vanish.visible(viewer, target)
}
