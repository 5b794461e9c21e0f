/*
 * Decides whether a viewer may see another entity, hiding vanished players from everyone except
 * the player themself and operators.
 */
package chat.allay.spigot

import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.metadata.Metadatable

/** Detects vanish by the `vanished` metadata that vanish plugins set. */
object Vanish {
    fun vanished(target: Metadatable): Boolean {
        // Any metadata value that reads true counts as vanished; having no values means not
        // vanished.
        return target.getMetadata("vanished").any { it.asBoolean() }
    }

    fun visible(viewer: CommandSender?, other: Entity): Boolean {
        if (other !is Player) return true
        // A null viewer is never an operator, so it sees only players who are not vanished.
        if (other == viewer || viewer?.isOp == true) return true
        return !vanished(other)
    }

    fun <T : Entity> visibleTo(viewer: CommandSender?, others: Iterable<T>): List<T> {
        return others.filter { visible(viewer, it) }
    }
}
