package chat.allay.spigot.tools

import chat.allay.core.Legacy
import chat.allay.core.PlayerData
import chat.allay.core.tools.Death
import chat.allay.core.tools.Dimensions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent

/**
 * Players' deaths: the last one of each player is kept for `get_death_info`, and each is queued for the backend
 * when the player agreed.
 */
class Deaths(
    private val data: PlayerData,
    private val agreed: (UUID) -> Boolean,
) : Listener {
    private val last = ConcurrentHashMap<UUID, Death>()

    /** The player's last death since the server started, or null. */
    fun last(player: UUID): Death? = last[player]

    @EventHandler(priority = EventPriority.MONITOR)
    fun onDeath(event: PlayerDeathEvent) {
        val player = event.entity
        val at = player.location
        val death = Death(
            x = at.blockX,
            y = at.blockY,
            z = at.blockZ,
            dimension = Dimensions.id(player.world),
            world = player.world.name,
            cause = player.lastDamageCause?.cause?.name?.lowercase(),
            message = event.deathMessage?.let(Legacy::strip),
            level = player.level,
            // Summed per item key, so two stacks of 32 dirt are dirt to 64.
            drops = event.drops.groupBy { it.type.key.key }.mapValues { (_, stacks) -> stacks.sumOf { it.amount } },
            at = System.currentTimeMillis(),
        )
        last[player.uniqueId] = death
        if (agreed(player.uniqueId)) data.died(player.uniqueId, death)
    }

    fun forget(player: UUID) {
        last -= player
    }
}
