package chat.allay.core.tools

import kotlin.math.roundToInt

/** The game's rules and tables that tools compute with: attributes, wear, experience, food, the anvil. */
object Mechanics {

    /** One attribute modifier: [amount] to [attribute] by [operation] (add_value, add_multiplied_base, add_multiplied_total) while in [slot]. */
    data class Modifier(val attribute: String, val amount: Double, val operation: String, val slot: String)

    /** An item's own modifiers replace its type's defaults; without own ones the defaults hold. */
    fun effectiveModifiers(own: List<Modifier>, defaults: List<Modifier>): List<Modifier> = own.ifEmpty { defaults }

    /** What a player's attributes start at, for the two the tooltip shows as totals. */
    private val PLAYER_BASE = mapOf("attack_damage" to 1.0, "attack_speed" to 4.0)

    /**
     * The tooltip's lines as numbers, by "slot attribute": attack damage and speed as the totals the
     * game shows (the player's base included), other attributes as the sum they add, and multipliers
     * in percent under "slot attribute %".
     */
    fun tooltip(modifiers: List<Modifier>): Map<String, Number> {
        val lines = LinkedHashMap<String, Number>()
        modifiers.groupBy { it.slot.lowercase() to it.attribute.substringAfterLast('/').substringAfter("generic.").substringAfter("player.") }
            .forEach { (key, group) ->
                val (slot, attribute) = key
                val added = group.filter { it.operation == "add_value" }.sumOf { it.amount }
                val base = group.filter { it.operation == "add_multiplied_base" }.sumOf { it.amount }
                val total = group.filter { it.operation == "add_multiplied_total" }.fold(1.0) { product, it -> product * (1 + it.amount) }
                val start = PLAYER_BASE[attribute]
                if (start != null) lines["$slot $attribute"] = round2((start + added) * (1 + base) * total)
                else {
                    if (added != 0.0) lines["$slot $attribute"] = round2(added)
                    val percent = ((1 + base) * total - 1) * 100
                    if (percent != 0.0) lines["$slot $attribute %"] = round2(percent)
                }
            }
        return lines
    }

    private fun round2(value: Double): Double = Math.round(value * 100) / 100.0

    /** How long a potion's effects last in this item: lingering a quarter, tipped arrows an eighth. */
    fun potionDurationScale(itemId: String): Double = when (itemId.removePrefix("minecraft:")) {
        "lingering_potion" -> 0.25
        "tipped_arrow" -> 0.125
        else -> 1.0
    }

    /** An effect's seconds, to one decimal; null when it lasts for ever. */
    fun effectSeconds(ticks: Int, scale: Double, infinite: Boolean): Number? =
        if (infinite) null else Facts.round1(ticks * scale / 20.0)

    /** The first [max] of [list], and how many were left out. */
    fun <T> capped(list: List<T>, max: Int): Pair<List<T>, Int> = list.take(max) to (list.size - max).coerceAtLeast(0)

    /** Durability left in percent, rounded down; 100 for an item that doesn't wear. */
    fun durabilityPercent(remaining: Int, max: Int): Int = if (max <= 0) 100 else (remaining * 100L / max).toInt()

    /**
     * Uses an item has left on average with Unbreaking [unbreaking]: a tool loses durability on one
     * use in (level + 1), armour with the chance 0.6 + 0.4 / (level + 1).
     */
    fun expectedUses(remaining: Int, unbreaking: Int, armor: Boolean): Int {
        val level = unbreaking.coerceAtLeast(0)
        return if (armor) (remaining / (0.6 + 0.4 / (level + 1))).toInt() else remaining * (level + 1)
    }

    /** Experience points from [level] to the next. */
    fun pointsToNext(level: Int): Int = when {
        level <= 15 -> 2 * level + 7
        level <= 30 -> 5 * level - 38
        else -> 9 * level - 158
    }

    /** Experience points a player holds at the start of [level]. */
    fun pointsAt(level: Int): Int = when {
        level <= 16 -> level * level + 6 * level
        level <= 31 -> (2.5 * level * level - 40.5 * level + 360).roundToInt()
        else -> (4.5 * level * level - 162.5 * level + 2220).roundToInt()
    }

    /** Points held at [level] with [progress] (0–1) of the bar filled. */
    fun points(level: Int, progress: Float): Int = pointsAt(level) + (progress * pointsToNext(level)).roundToInt()

    /** Food an item restores: [nutrition] points, [saturation] added, and a [note] on what else it does. */
    data class Food(val nutrition: Int, val saturation: Double, val note: String? = null)

    /** The game's foods by item id. */
    val FOODS: Map<String, Food> = mapOf(
        "apple" to Food(4, 2.4), "baked_potato" to Food(5, 6.0), "beetroot" to Food(1, 1.2),
        "beetroot_soup" to Food(6, 7.2), "bread" to Food(5, 6.0), "carrot" to Food(3, 3.6),
        "chorus_fruit" to Food(4, 2.4, "teleports you a short way"), "cooked_beef" to Food(8, 12.8),
        "cooked_chicken" to Food(6, 7.2), "cooked_cod" to Food(5, 6.0), "cooked_mutton" to Food(6, 9.6),
        "cooked_porkchop" to Food(8, 12.8), "cooked_rabbit" to Food(5, 6.0), "cooked_salmon" to Food(6, 9.6),
        "cookie" to Food(2, 0.4), "dried_kelp" to Food(1, 0.6),
        "enchanted_golden_apple" to Food(4, 9.6, "regeneration, absorption, resistance and fire resistance"),
        "glow_berries" to Food(2, 0.4), "golden_apple" to Food(4, 9.6, "regeneration and absorption"),
        "golden_carrot" to Food(6, 14.4), "honey_bottle" to Food(6, 1.2, "cures poison"),
        "melon_slice" to Food(2, 1.2), "mushroom_stew" to Food(6, 7.2),
        "poisonous_potato" to Food(2, 1.2, "may poison you"), "potato" to Food(1, 0.6),
        "pufferfish" to Food(1, 0.2, "poison, hunger and nausea"), "pumpkin_pie" to Food(8, 4.8),
        "rabbit_stew" to Food(10, 12.0), "beef" to Food(3, 1.8), "chicken" to Food(2, 1.2, "may give hunger"),
        "cod" to Food(2, 0.4), "mutton" to Food(2, 1.2), "porkchop" to Food(3, 1.8), "rabbit" to Food(3, 1.8),
        "salmon" to Food(2, 0.4), "rotten_flesh" to Food(4, 0.8, "likely gives hunger"),
        "spider_eye" to Food(2, 3.2, "poisons you"), "suspicious_stew" to Food(6, 7.2, "gives a hidden effect"),
        "sweet_berries" to Food(2, 0.4), "tropical_fish" to Food(1, 0.2),
    )

    /** The game's enchantments with their anvil cost per level on an item (a book costs half, at least 1). */
    val ENCHANTMENTS: Map<String, Int> = mapOf(
        "protection" to 1, "fire_protection" to 2, "feather_falling" to 2, "blast_protection" to 4,
        "projectile_protection" to 2, "respiration" to 4, "aqua_affinity" to 4, "thorns" to 8, "depth_strider" to 4,
        "frost_walker" to 4, "binding_curse" to 8, "soul_speed" to 8, "swift_sneak" to 8, "sharpness" to 1,
        "smite" to 2, "bane_of_arthropods" to 2, "knockback" to 2, "fire_aspect" to 4, "looting" to 4,
        "sweeping_edge" to 4, "efficiency" to 1, "silk_touch" to 8, "unbreaking" to 2, "fortune" to 4,
        "power" to 1, "punch" to 4, "flame" to 4, "infinity" to 8, "luck_of_the_sea" to 4, "lure" to 4,
        "loyalty" to 1, "impaling" to 4, "riptide" to 4, "channeling" to 8, "multishot" to 4, "quick_charge" to 2,
        "piercing" to 1, "mending" to 4, "vanishing_curse" to 8, "density" to 2, "breach" to 4, "wind_burst" to 4,
    )

    /** Anvil cost per level of an enchantment on an item; 2 for one the table doesn't know. */
    private fun itemWeight(enchantment: String): Int = ENCHANTMENTS[enchantment.removePrefix("minecraft:")] ?: 2

    /** Anvil cost per level of an enchantment coming from a book. */
    fun bookWeight(enchantment: String): Int = maxOf(1, itemWeight(enchantment) / 2)

    /** The anvil refuses a step costing this many levels or more (in survival). */
    const val TOO_EXPENSIVE = 40

    /** One enchanted book to apply: [level] of [id], costing [weight] per level. */
    data class Book(val id: String, val level: Int, val weight: Int)

    /** A plan for books onto one item: [steps] in order, their [total] levels, and whether a step is [tooExpensive]. */
    data class AnvilPlan(val steps: List<Step>, val total: Int, val tooExpensive: Boolean) {
        /** One anvil use: [left] and [right] as piece lists (0 the item, i the book i - 1), and its [cost]. */
        data class Step(val left: List<Int>, val right: List<Int>, val cost: Int)
    }

    /** One piece on the anvil: its [enchantments], whether it is a [book], and its prior-work [repairCost]. */
    data class AnvilPiece(val enchantments: Map<String, Int>, val book: Boolean, val repairCost: Int)

    /** A plan merging pieces into one: the pieces [used], the [steps], the [result], the [total] and whether a step is [tooExpensive]. */
    data class MergePlan(val used: List<Int>, val steps: List<Step>, val result: AnvilPiece, val total: Int, val tooExpensive: Boolean) {
        /** One anvil use: [left] and [right] as piece lists, its [cost] and what it gives. */
        data class Step(val left: List<Int>, val right: List<Int>, val cost: Int, val result: AnvilPiece)
    }

    /** The best way found to make one subset of pieces into one, with the split that made it. */
    private class Node(val piece: AnvilPiece, val total: Int, val worst: Int, val left: Int, val right: Int, val leftKey: Int, val rightKey: Int)

    /** Prior work after one more anvil use joining two pieces. */
    private fun work(left: Int, right: Int) = 2 * maxOf(left, right) + 1

    /**
     * The cheapest order to put [books] on an item with prior work [penalty]: books may be joined
     * first. Every step stays under [TOO_EXPENSIVE] when any order allows it; otherwise the cheapest
     * order is given and marked too expensive.
     */
    fun anvilPlan(penalty: Int, books: List<Book>): AnvilPlan {
        if (books.isEmpty()) return AnvilPlan(emptyList(), 0, false)
        val pieces = listOf(AnvilPiece(emptyMap(), false, penalty)) +
            books.map { AnvilPiece(mapOf(it.id to it.level), true, 0) }
        val values = IntArray(pieces.size) { if (it == 0) 0 else books[it - 1].level * books[it - 1].weight }
        val merge = { left: AnvilPiece, right: AnvilPiece -> AnvilPiece(left.enchantments + right.enchantments, left.book, 0) }
        val cost = { _: AnvilPiece, rightMask: Int -> values.indices.filter { rightMask shr it and 1 == 1 }.sumOf { values[it] } }
        val full = (1 shl pieces.size) - 1
        var tables = solve(pieces, AnvilPlanBitCountComparator(), capped = true, merge = merge, cost = cost)
        val expensive = tables[full] == null
        if (expensive) tables = solve(pieces, AnvilPlanBitCountComparator(), capped = false, merge = merge, cost = cost)
        val root = tables.getValue(full).values.minWith(compareBy<Node> { it.total }.thenBy { it.worst })
        val steps = mutableListOf<AnvilPlan.Step>()
        walk(tables, root, steps = { node, stepCost -> steps += AnvilPlan.Step(bits(node.left), bits(node.right), stepCost) })
        return AnvilPlan(steps, root.total, expensive)
    }

    /**
     * The best merge of [pieces] into the one at [target]: the subset and order that leave the most
     * enchantment worth, at the fewest levels, every step under [TOO_EXPENSIVE] where possible.
     * [merge] joins a right piece onto a left one (the game's rules for what goes on what), or gives
     * null when it can't go or adds nothing. Null when no piece adds to the target. Only the first
     * [MAX_PIECES] pieces, the target among them, are weighed.
     */
    fun mergePlan(pieces: List<AnvilPiece>, target: Int, merge: (AnvilPiece, AnvilPiece) -> AnvilPiece?): MergePlan? {
        // The target sits at bit 0, so it always stays on the left.
        val order = (listOf(target) + pieces.indices.filter { it != target }).take(MAX_PIECES)
        val ordered = order.map { pieces[it] }
        val cost = { result: AnvilPiece, right: AnvilPiece ->
            right.enchantments.entries.sumOf { (id, _) ->
                result.enchantments[id]?.let { it * if (right.book) bookWeight(id) else itemWeight(id) } ?: 1
            }
        }
        val tables = solve(ordered, MergePlanBitCountComparator(), capped = false,
            merge = { left, right -> merge(left, right) }, pieceCost = cost)
        val rank = compareBy<Node> { it.worst >= TOO_EXPENSIVE }.thenByDescending { worth(it.piece) }.thenBy { it.total }
        val root = tables.entries.filter { (mask, _) -> mask and 1 == 1 && Integer.bitCount(mask) > 1 }
            .flatMap { it.value.values }.minWithOrNull(rank) ?: return null
        val steps = mutableListOf<MergePlan.Step>()
        walk(tables, root, steps = { node, stepCost ->
            steps += MergePlan.Step(bits(node.left).map { order[it] }, bits(node.right).map { order[it] }, stepCost, node.piece)
        })
        val used = steps.flatMap { it.left + it.right }.distinct()
        return MergePlan(used, steps, root.piece, root.total, root.worst >= TOO_EXPENSIVE)
    }

    /** The most pieces [mergePlan] weighs at once. */
    const val MAX_PIECES = 12

    /** What a piece's enchantments are worth: levels times their item cost. */
    private fun worth(piece: AnvilPiece) = piece.enchantments.entries.sumOf { (id, level) -> level * itemWeight(id) }

    /** The piece indices set in [mask]. */
    private fun bits(mask: Int): List<Int> = (0 until 32).filter { mask shr it and 1 == 1 }

    /**
     * Every subset of [pieces] made into one, smaller subsets first ([order] by bit count), keeping
     * per subset and prior work the cheapest node. Piece 0 always stays on the left. With [capped],
     * steps of [TOO_EXPENSIVE] levels or more are left out. A step costs both pieces' prior work
     * plus [cost] of the right subset, or [pieceCost] of the result and the right piece.
     */
    private fun solve(
        pieces: List<AnvilPiece>, order: Comparator<Int>, capped: Boolean,
        merge: (AnvilPiece, AnvilPiece) -> AnvilPiece?,
        cost: ((AnvilPiece, Int) -> Int)? = null,
        pieceCost: ((AnvilPiece, AnvilPiece) -> Int)? = null,
    ): Map<Int, Map<Int, Node>> {
        val tables = HashMap<Int, HashMap<Int, Node>>()
        pieces.forEachIndexed { i, piece -> tables[1 shl i] = hashMapOf(piece.repairCost to Node(piece, 0, 0, 0, 0, 0, 0)) }
        val masks = (1 until (1 shl pieces.size)).filter { Integer.bitCount(it) > 1 }.sortedWith(order)
        for (mask in masks) {
            val table = HashMap<Int, Node>()
            var left = (mask - 1) and mask
            while (left > 0) {
                val right = mask and left.inv()
                // The item (bit 0) is never the sacrifice.
                if (mask and 1 == 0 || left and 1 == 1) {
                    for ((leftKey, a) in tables[left].orEmpty()) for ((rightKey, b) in tables[right].orEmpty()) {
                        val joined = merge(a.piece, b.piece) ?: continue
                        val step = a.piece.repairCost + b.piece.repairCost +
                            (cost?.invoke(joined, right) ?: pieceCost!!(joined, b.piece))
                        if (capped && step >= TOO_EXPENSIVE) continue
                        val piece = joined.copy(repairCost = work(a.piece.repairCost, b.piece.repairCost))
                        val node = Node(piece, a.total + b.total + step, maxOf(a.worst, b.worst, step), left, right, leftKey, rightKey)
                        val old = table[piece.repairCost]
                        if (old == null || better(node, old, pieceCost != null)) table[piece.repairCost] = node
                    }
                }
                left = (left - 1) and mask
            }
            if (table.isNotEmpty()) tables[mask] = table
        }
        return tables
    }

    /** Whether [a] beats [b]: under the cap first, then (for merges) more worth, then fewer levels. */
    private fun better(a: Node, b: Node, worthFirst: Boolean): Boolean {
        if ((a.worst < TOO_EXPENSIVE) != (b.worst < TOO_EXPENSIVE)) return a.worst < TOO_EXPENSIVE
        if (worthFirst && worth(a.piece) != worth(b.piece)) return worth(a.piece) > worth(b.piece)
        return a.total < b.total || a.total == b.total && a.worst < b.worst
    }

    /** The steps under [node], those that make its parts first. */
    private fun walk(tables: Map<Int, Map<Int, Node>>, node: Node, steps: (Node, Int) -> Unit) {
        if (Integer.bitCount(node.left or node.right) < 2) return
        val a = tables.getValue(node.left).getValue(node.leftKey)
        val b = tables.getValue(node.right).getValue(node.rightKey)
        walk(tables, a, steps)
        walk(tables, b, steps)
        steps(node, node.total - a.total - b.total)
    }
}
