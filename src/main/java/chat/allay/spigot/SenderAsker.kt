/*
 * Wraps a Bukkit command sender as an Asker. Name, operator flag, locale and permissions are read
 * live on each access, while dimension, game mode, clock, day, weather and position are captured
 * once at construction, and non-player senders yield null for all of them.
 */
package chat.allay.spigot

import chat.allay.core.Asker
import chat.allay.core.Protocol
import chat.allay.core.tools.Dimensions
import chat.allay.spigot.tools.id
import java.util.UUID
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class SenderAsker(
    val sender: CommandSender,
    private val language: String? = null
) : Asker {
    override val name: String get() = sender.name
    override val uuid: UUID? get() = (sender as? Player)?.uniqueId
    override val operator: Boolean get() = sender.isOp
    /**
     * A language given at construction overrides the player's client locale.
     */
    override val locale: String? get() = language ?: (sender as? Player)?.locale
    override val dimension: String? = (sender as? Player)?.world?.let { Dimensions.id(it) }
    override val gameMode: String? = (sender as? Player)?.gameMode?.name?.lowercase()
    override fun can(permission: String): Boolean = sender.hasPermission(permission)
    // Only the overworld has a day cycle and weather
    private val sky: World? = (sender as? Player)?.world?.takeIf { it.environment == World.Environment.NORMAL }
    override val time: Int? = sky?.let { ((it.time % 24000).toInt()) }
    /**
     * Days are counted from one: a fullTime of 30000 gives 30000 / 24000 + 1 = 2.
     */
    override val day: Long? = sky?.let { it.fullTime / 24000 + 1 }
    override val weather: String? = sky?.let { if (it.isThundering) "thunder" else if (it.hasStorm()) "rain" else "clear" }
    override val position: Protocol.Position? = (sender as? Player)?.location?.let { at ->
        at.world?.let {
            Protocol.Position(at.blockX, at.blockY, at.blockZ, Dimensions.id(it), it.name)
        }
    }
}
