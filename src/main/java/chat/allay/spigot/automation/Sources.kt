package chat.allay.spigot.automation

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Whether the player is online and alive.
 */
fun present(player: Player): Boolean =
    player.isOnline && !player.isDead

/**
 * Hands [items] back: first to [preferred] when it has a concrete place, then to the
 * player's inventory when the player is present. What is left drops at [at] when the
 * player is away and [at] is given, otherwise at the player. Returns how many items
 * were dropped.
 */
fun give(player: Player, items: List<ItemStack>, preferred: Sources.Source? = null, at: Block? = null): Int {
    val online = present(player)
    var dropped = 0
    for (item in items) {
        var left: ItemStack? = item
        // Only a source with a concrete place takes items back first.
        if (preferred != null && !preferred.place.contains('#')) left = left?.let(preferred::add)
        // addItem is given one stack, so its leftover map holds at most one entry.
        if (online) left = left?.let { player.inventory.addItem(it).values.firstOrNull() }
        left?.let {
            // An absent player with a known block gets items dropped on top of that block's
            // centre.
            if (online || at == null) {
                player.world.dropItemNaturally(player.location, it)
            } else {
                at.world.dropItemNaturally(at.location.add(0.5, 1.0, 0.5), it)
            }
            // This counts single items, not stacks.
            dropped += it.amount
        }
    }
    return dropped
}
