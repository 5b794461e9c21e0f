package chat.allay.spigot.tools

import chat.allay.core.tools.AnvilTargets
import chat.allay.core.tools.AnvilTargets.Option
import chat.allay.core.tools.AnvilTargets.Pick
import chat.allay.core.tools.Mechanics
import chat.allay.core.tools.Mechanics.AnvilPiece
import chat.allay.core.tools.Names
import chat.allay.core.tools.ToolError

import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.EnchantmentStorageMeta
import org.bukkit.inventory.meta.Repairable

/** The anvil planner over a player's inventory: which books and items go onto which item, in which order. */
object Anvils {
    /** A piece found in the inventory: the [item] in [slot], as the anvil sees it. */
    class Source(val slot: Int, val item: ItemStack, val piece: AnvilPiece)

    /**
     * A plan for the [target] item, always first of the [sources]; [plan] counts pieces by their index there.
     * [hand] is the held slot, [skipped] the pieces left out for number, [unfit] the given slots that can't help.
     */
    class Planned(
        val sources: List<Source>,
        val plan: Mechanics.MergePlan,
        val hand: Int,
        val target: Source,
        val skipped: Int,
        val unfit: List<Int>,
    )

    /** The enchantment of [id] (`sharpness`, `minecraft:mending`), or null. */
    fun enchantment(id: String): Enchantment? =
        id.takeIf { it.isNotBlank() }?.let { NamespacedKey.fromString(it.lowercase()) }?.let(Registry.ENCHANTMENT::get)

    /** The id of [enchantment], without its namespace. */
    fun id(enchantment: Enchantment): String = enchantment.key.key

    /** Where a piece is, as the model reads it. */
    fun label(source: Source, hand: Int): String = AnvilTargets.label(source.slot, hand)

    /** An item of [type] (a book for a book piece) carrying [piece]'s enchantments, to show. */
    fun render(type: Material, piece: AnvilPiece): ItemStack {
        val stack = ItemStack(if (piece.book) Material.ENCHANTED_BOOK else type)
        val meta = stack.itemMeta
        val enchantments = piece.enchantments.mapNotNull { (id, level) -> enchantment(id)?.let { it to level } }
        if (meta is EnchantmentStorageMeta) enchantments.forEach { (e, level) -> meta.addStoredEnchant(e, level, true) }
        (meta as? Repairable)?.repairCost = piece.repairCost
        stack.itemMeta = meta
        // Set after the meta, which would otherwise replace them.
        if (!piece.book) enchantments.forEach { (e, level) -> stack.addUnsafeEnchantment(e, level) }
        return stack
    }

    /**
     * The item the player means: the one in [slot]; or by [item] name (`hand`, an id, or a name that [named] turns
     * into ids); else whichever item the books and items in [given] slots (all, when null or empty) would add to.
     */
    fun target(player: Player, item: String?, slot: Int?, given: List<Int>?, named: (String) -> Set<String>): Pick {
        val inventory = player.inventory
        val hand = inventory.heldItemSlot
        if (slot != null) {
            if (slot !in AnvilTargets.ALL) throw ToolError("slot must be 0–40")
            if (inventory.getItem(slot).let { it == null || it.type.isAir }) throw ToolError("${AnvilTargets.label(slot, hand)} is empty")
            return Pick.One(slot)
        }
        if (item != null) {
            val wanted = Names.normalize(item)
            if (wanted == "hand") return Pick.One(hand)
            val ids = named(item) + wanted
            val options = AnvilTargets.ALL.mapNotNull { at ->
                val stack = inventory.getItem(at)?.takeUnless { it.type.isAir } ?: return@mapNotNull null
                if (stack.type.key.key !in ids) return@mapNotNull null
                Option(at, stack.type.key.key, gain(player, given, at))
            }
            if (options.isEmpty()) throw ToolError("the player has no $item")
            return AnvilTargets.pick(options, hand)
        }
        val options = AnvilTargets.ALL.mapNotNull { at ->
            val stack = inventory.getItem(at) ?: return@mapNotNull null
            if (stack.type.isAir || stack.type == Material.BOOK || stack.type == Material.ENCHANTED_BOOK) return@mapNotNull null
            gain(player, given, at).takeIf { it > 0 }?.let { Option(at, stack.type.key.key, it) }
        }
        return AnvilTargets.pick(options, hand)
    }

    /**
     * The best plan for the item in [target] from the books and items of its kind in the [given] slots (all, when
     * null or empty); null when none adds to it. A [ToolError] when the slot is empty.
     */
    fun plan(player: Player, given: List<Int>?, target: Int): Planned? {
        val inventory = player.inventory
        val hand = inventory.heldItemSlot
        val item = inventory.getItem(target)?.takeUnless { it.type.isAir }
            ?: throw ToolError("${AnvilTargets.label(target, hand)} is empty")
        val aim = Source(target, item, piece(item))
        val unfit = ArrayList<Int>()
        val found = ArrayList<Source>()
        for (at in slots(given, target)) {
            val stack = inventory.getItem(at)?.takeUnless { it.type.isAir }
            val source = stack?.let { Source(at, it, piece(it)) }
            if (source != null && fits(item, source)) found += source
            else if (!given.isNullOrEmpty()) unfit += at
        }
        if (found.isEmpty()) return null
        // The planner weighs a bounded number of pieces, the target among them.
        val sources = listOf(aim) + found.take(Mechanics.MAX_PIECES - 1)
        val plan = Mechanics.mergePlan(sources.map { it.piece }, 0) { left, right -> merge(item, left, right) }
            ?: return null
        return Planned(sources, plan, hand, aim, found.size - (sources.size - 1), unfit)
    }

    /** What [given] would add to the item in [target], in enchantment levels; 0 when nothing. */
    private fun gain(player: Player, given: List<Int>?, target: Int): Int {
        val item = player.inventory.getItem(target) ?: return 0
        var piece = piece(item)
        val before = piece.enchantments.values.sum()
        for (at in slots(given, target)) {
            val stack = player.inventory.getItem(at)?.takeUnless { it.type.isAir } ?: continue
            val source = Source(at, stack, piece(stack))
            if (fits(item, source)) merge(item, piece, source.piece)?.let { piece = it }
        }
        return piece.enchantments.values.sum() - before
    }

    /** The slots to look for pieces in: [given], or the whole inventory; never the target. */
    private fun slots(given: List<Int>?, target: Int): List<Int> =
        (given?.takeIf { it.isNotEmpty() } ?: AnvilTargets.ALL).filter { it != target && it in AnvilTargets.ALL }.distinct()

    /** Whether [source] can go onto [item]: a book or an item of its kind, with something that goes on it. */
    private fun fits(item: ItemStack, source: Source): Boolean =
        (source.piece.book || source.item.type == item.type) &&
            source.piece.enchantments.keys.any { id -> enchantment(id)?.canEnchantItem(item) == true }

    /** A stack as an anvil piece: its enchantments (a book's stored ones) and its prior work. */
    private fun piece(stack: ItemStack): AnvilPiece {
        val meta = stack.itemMeta
        val book = stack.type == Material.ENCHANTED_BOOK
        val enchantments = if (book) (meta as? EnchantmentStorageMeta)?.storedEnchants.orEmpty() else stack.enchantments
        return AnvilPiece(enchantments.mapKeys { id(it.key) }, book, (meta as? Repairable)?.repairCost ?: 0)
    }

    /**
     * [right] put onto [left] by the game's rules, for an [item] of that kind: what doesn't go on the item or
     * clashes with what [left] has is lost; equal levels rise by one, up to the maximum, else the higher stays.
     * Null when nothing would change, or when an item would go onto a book.
     */
    private fun merge(item: ItemStack, left: AnvilPiece, right: AnvilPiece): AnvilPiece? {
        if (left.book && !right.book) return null
        val result = LinkedHashMap(left.enchantments)
        for ((id, level) in right.enchantments) {
            val enchantment = enchantment(id) ?: continue
            if (!enchantment.canEnchantItem(item)) continue
            if (result.keys.any { it != id && enchantment(it)?.conflictsWith(enchantment) == true }) continue
            val had = result[id]
            result[id] = when {
                had == null -> level
                had == level -> minOf(level + 1, enchantment.maxLevel).coerceAtLeast(level)
                else -> maxOf(had, level)
            }
        }
        if (result == left.enchantments) return null
        return AnvilPiece(result, left.book, left.repairCost)
    }
}
