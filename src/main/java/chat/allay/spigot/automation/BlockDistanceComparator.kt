/*
 * Orders blocks by their squared distance to the player's current location.
 */
package chat.allay.spigot.automation

import org.bukkit.block.Block
import org.bukkit.entity.Player
import java.util.Comparator

/** Nearest blocks first. */
class BlockDistanceComparator(private val player: Player) : Comparator<Block> {

    /**
     * Squared distances sort the same as true distances, without square roots.
     */
    override fun compare(a: Block, b: Block): Int = compareValues(
        a.location.distanceSquared(player.location),
        b.location.distanceSquared(player.location)
    )
}
