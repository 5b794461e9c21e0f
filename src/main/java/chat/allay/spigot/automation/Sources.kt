package chat.allay.spigot.automation

import chat.allay.core.tasks.Reservations
import chat.allay.core.tasks.SourceScope
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * The places around a player an agent takes items from: the player's inventory, the containers in reach and,
 * when allowed and beside one, the ender chest. Items are held for a task in [Reservations] by place before
 * they are taken.
 */
class Sources(val list: List<Source>) {
    /** One place items are had from; [chest] is its block, null for the player's inventory. */
    class Source(val place: String, val chest: Block?, private val inventory: Inventory, private val size: Int = inventory.size) {
        fun slots(): List<ItemStack?> = (0 until size).map(inventory::getItem)

        fun count(match: (ItemStack) -> Boolean): Int = slots().sumOf { if (it != null && match(it)) it.amount else 0 }

        /** Takes up to [n] matching items, slot by slot. */
        fun take(match: (ItemStack) -> Boolean, n: Int): List<ItemStack> {
            var left = n
            val taken = mutableListOf<ItemStack>()
            for (slot in 0 until size) {
                if (left <= 0) break
                val stack = inventory.getItem(slot)?.takeIf(match) ?: continue
                val k = minOf(left, stack.amount)
                taken += stack.clone().apply { amount = k }
                inventory.setItem(slot, if (k == stack.amount) null else stack.clone().apply { amount -= k })
                left -= k
            }
            return taken
        }

        /** Puts [stack] in; what finds no room is returned. */
        fun add(stack: ItemStack): ItemStack? = inventory.addItem(stack).values.firstOrNull()
    }

    /** The places of the containers, as saved. */
    val chests: List<String> get() = list.filter { it.chest != null && !it.place.startsWith("ender:") }.map { it.place }

    /** Whether the ender chest is one of the sources. */
    val ender: Boolean get() = list.any { it.place.startsWith("ender:") }

    fun count(match: (ItemStack) -> Boolean): Int = list.sumOf { it.count(match) }

    /** The matching items less what other tasks hold. */
    fun free(match: (ItemStack) -> Boolean, key: String, holds: Reservations, task: String): Int =
        list.sumOf { (it.count(match) - holds.others(task, it.place, key)).coerceAtLeast(0) }

    /** Holds [n] matching items for [task], place by place; false when there aren't enough unheld. */
    fun reserve(match: (ItemStack) -> Boolean, key: String, n: Int, holds: Reservations, task: String): Boolean {
        var left = n
        for (source in list) {
            if (left <= 0) break
            val k = minOf(left, source.count(match) - holds.held(source.place, key))
            if (k > 0) holds.hold(task, source.place, key, k).also { left -= k }
        }
        return left <= 0
    }

    /** Takes up to [n] of what [task] holds, with the source found short of its hold (null when none was). */
    fun takeReserved(match: (ItemStack) -> Boolean, key: String, n: Int, holds: Reservations, task: String): Pair<List<ItemStack>, Source?> =
        takeReservedFrom(match, key, n, holds, task).let { (taken, changed) -> taken.flatMap { it.second } to changed }

    /** As [takeReserved], with what was taken by source. */
    fun takeReservedFrom(match: (ItemStack) -> Boolean, key: String, n: Int, holds: Reservations, task: String): Pair<List<Pair<Source, List<ItemStack>>>, Source?> {
        val mine = holds.of(task)
        var left = n
        val taken = mutableListOf<Pair<Source, List<ItemStack>>>()
        for (source in list) {
            val k = minOf(left, mine[source.place]?.get(key) ?: 0)
            if (k <= 0) continue
            val got = source.take(match, k)
            holds.take(task, source.place, key, k)
            if (got.isNotEmpty()) taken += source to got
            left -= got.sumOf { it.amount }
            if (got.sumOf { it.amount } < k) return taken to source
        }
        return taken to null
    }

    /** These sources as they stand now, less the containers the player went farther from than [radius] and [pauseDistance]. */
    fun now(player: Player, radius: Int, pauseDistance: Int): Sources = at(player, chests.filter { place ->
        Blocks.at(place)?.takeIf { it.world == player.world }?.let { it.location.distance(player.location) <= radius + pauseDistance } == true
    }, ender)

    companion object {
        /** The player's inventory, the usable containers within [radius], and the ender chest when [scope] allows it and one is near. */
        fun around(player: Player, radius: Int, scope: SourceScope): Sources = Sources(buildList {
            add(own(player))
            Blocks.near(player.location, radius) { Blocks.storage(it.type) }.map(Blocks::root).distinct()
                .filter { Blocks.unsuitable(player, it, taking = true) == null }
                .forEach { chest(player, it)?.let(::add) }
            if (scope.ender_chest) Blocks.near(player.location, radius, Blocks::ender).firstOrNull()?.let { add(Source("ender:${player.uniqueId}", it, player.enderChest)) }
        })

        /** The sources a job saved: the inventory, the containers at [chests], and the ender chest. */
        fun at(player: Player, chests: List<String>, ender: Boolean): Sources = Sources(buildList {
            add(own(player))
            chests.mapNotNull(Blocks::at).filter { Blocks.storage(it.type) }.forEach { chest(player, it)?.let(::add) }
            if (ender) add(Source("ender:${player.uniqueId}", null, player.enderChest))
        })

        /** A stack with nothing on it beyond what a new one of its type has. */
        fun plain(stack: ItemStack): Boolean = stack.isSimilar(ItemStack(stack.type))

        fun enderNear(player: Player, radius: Int): Boolean = Blocks.near(player.location, radius, Blocks::ender).isNotEmpty()

        /** The player's inventory without armour and offhand. */
        private fun own(player: Player) = Source(Blocks.inventory(player), null, player.inventory, 36)

        private fun chest(player: Player, block: Block) = Blocks.inventory(player, block)?.let { Source(Blocks.place(block), block, it) }
    }
}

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
