package chat.allay.spigot.automation

import chat.allay.core.tools.ToolError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/** The last storage work of each player, kept so a button can put things back for a while. */
class Undo {
    /** What [restore] put back: [chests] containers, 0 when only the player's inventory changed. */
    class Restored(val chests: Int)

    private class Change(val at: Long, val inventories: List<Inventory>, val before: List<List<ItemStack?>>, val after: List<List<ItemStack?>>)

    private val last = ConcurrentHashMap<UUID, Change>()

    /** Runs [work] on the player's inventory and the containers of [blocks], keeping what they held before and after. */
    fun <T> record(player: Player, blocks: List<Block>, work: () -> T): T {
        val inventories = (listOf(player.inventory) + blocks.mapNotNull { Blocks.inventory(player, it) }).distinct()
        val before = inventories.map(::copy)
        return work().also { last[player.uniqueId] = Change(System.currentTimeMillis(), inventories, before, inventories.map(::copy)) }
    }

    /** Puts back what the last work changed, when it was within [minutes] and nothing has moved since. */
    fun restore(player: Player, minutes: Int): Restored {
        val change = last[player.uniqueId] ?: throw ToolError("there's nothing to put back")
        if (System.currentTimeMillis() - change.at > minutes * 60_000L) {
            last.remove(player.uniqueId)
            throw ToolError("it was more than $minutes minutes ago")
        }
        if (change.inventories.indices.any { copy(change.inventories[it]) != change.after[it] })
            throw ToolError("things were moved since")
        change.inventories.forEachIndexed { i, inventory -> inventory.contents = change.before[i].toTypedArray() }
        last.remove(player.uniqueId)
        return Restored(change.inventories.indices.drop(1).count { change.before[it] != change.after[it] })
    }

    private fun copy(inventory: Inventory): List<ItemStack?> = inventory.contents.map { it?.clone() }
}
