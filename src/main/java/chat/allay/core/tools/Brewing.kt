package chat.allay.core.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Brewing: bottles, the brews between them, the way from water to a potion, and how stands are loaded. */
object Brewing {
    /** A bottle kind: its [item] (potion, splash_potion, lingering_potion, or a custom item) and the [potion] in it. */
    data class Bottle(val item: String, val potion: String) {
        /** The id crafting and the model know it by: `water_bottle`, `splash_potion_of_swiftness`, or a custom item's id. */
        val label: String
            get() = when {
                this == WATER -> Workshop.WATER_BOTTLE
                item == potion -> item
                else -> "${item}_of_$potion"
            }
    }

    /** One brew: [reagent] turns a [from] bottle into a [to] bottle. [ANY] as both potions changes only the item. */
    data class Brew(val from: Bottle, val reagent: String, val to: Bottle)

    /** The bottle every chain starts from. */
    val WATER = Bottle("potion", "water")

    /** The potion of a brew that changes only the bottle's item (gunpowder, dragon's breath): any potion stays. */
    const val ANY = "*"

    /** The bottle items a form names. */
    private val FORMS = listOf("potion", "splash_potion", "lingering_potion")

    /**
     * The brews of one recipe file (`data/<pack>/recipe/brewing/<name>.json`), else none:
     * `{"type": "minecraft:brewing", "base": BOTTLE, "reagent": ITEM, "result": BOTTLE}`, where a
     * bottle is `{"item": "minecraft:potion", "potion": "minecraft:awkward"}` (or an item id alone,
     * for a custom bottle; `potion` may also sit in `components."minecraft:potion_contents"`), and
     * the reagent is an item id, `{"item": id}` or a list of them. Without a potion on either side
     * the brew changes the bottle item of any potion.
     */
    fun parse(json: String): List<Brew> = runCatching {
        val root = Json.parseToJsonElement(json) as? JsonObject ?: return emptyList()
        val type = (root["type"] as? JsonPrimitive)?.contentOrNull
        if (type != null && !type.endsWith("brewing")) return emptyList()
        val base = root.first("base", "input", "from") ?: return emptyList()
        val result = root.first("result", "output", "to") ?: return emptyList()
        val reagents = reagents(root.first("reagent", "ingredient", "addition") ?: return emptyList())
        val from = bottle(base) ?: return emptyList()
        val to = bottle(result) ?: return emptyList()
        val (a, b) = if (from.second == null && to.second == null) Bottle(from.first, ANY) to Bottle(to.first, ANY)
        else Bottle(from.first, from.second ?: from.first) to Bottle(to.first, to.second ?: to.first)
        reagents.map { Brew(a, it, b) }
    }.getOrDefault(emptyList())

    private fun JsonObject.first(vararg keys: String): JsonElement? = keys.firstNotNullOfOrNull { this[it] }

    private fun id(text: String) = text.trim().lowercase().removePrefix("minecraft:")

    /** A bottle's item and potion, the potion null when the file names none. */
    private fun bottle(element: JsonElement): Pair<String, String?>? = when (element) {
        is JsonPrimitive -> element.contentOrNull?.let { id(it) to null }
        is JsonObject -> {
            val item = ((element["item"] ?: element["id"]) as? JsonPrimitive)?.contentOrNull?.let(::id)
            val contents = (element["components"] as? JsonObject)?.get("minecraft:potion_contents")
            val potion = ((element["potion"] ?: (contents as? JsonObject)?.get("potion") ?: contents) as? JsonPrimitive)
                ?.contentOrNull?.let(::id)
            item?.let { it to potion }
        }
        else -> null
    }

    private fun reagents(element: JsonElement): List<String> = when (element) {
        is JsonArray -> element.flatMap(::reagents)
        is JsonPrimitive -> listOfNotNull(element.contentOrNull?.let(::id))
        is JsonObject -> listOfNotNull(((element["item"] ?: element["id"]) as? JsonPrimitive)?.contentOrNull?.let(::id))
    }

    /** The bottles one brew leads to from [bottle]. */
    private fun next(brews: List<Brew>, bottle: Bottle): List<Pair<Brew, Bottle>> = brews.mapNotNull { brew ->
        when {
            brew.from.potion == ANY && brew.from.item == bottle.item ->
                Brew(bottle, brew.reagent, Bottle(brew.to.item, bottle.potion)).let { it to it.to }
            brew.from == bottle -> brew to brew.to
            else -> null
        }
    }

    /** The shortest way from a water bottle to [target]: empty for water itself, null when no brews reach it. */
    fun chain(brews: List<Brew>, target: Bottle): List<Brew>? {
        if (target == WATER) return emptyList()
        val via = HashMap<Bottle, Brew>()
        val queue = ArrayDeque(listOf(WATER))
        while (queue.isNotEmpty()) {
            val at = queue.removeFirst()
            for ((brew, to) in next(brews, at)) {
                if (to == WATER || to in via) continue
                via[to] = brew
                if (to == target) {
                    return generateSequence(target) { via[it]?.from?.takeIf { from -> from != WATER } }
                        .map { via.getValue(it) }.toList().reversed()
                }
                queue.addLast(to)
            }
        }
        return null
    }

    /**
     * The potion [name] means among what [brews] make: an id as it stands, without a
     * `potion_of_`-style wrapper, or through [resolve] (a localized name to an id); null when none.
     */
    fun find(brews: List<Brew>, name: String, resolve: (String) -> String?): String? {
        val made = brews.flatMap { listOf(it.to.potion, it.from.potion) }.filter { it != ANY }.toSet()
        val id = Names.normalize(name)
        for (candidate in listOf(id, id.removePrefix("potion_of_"), id.removeSuffix("_potion"))) {
            if (candidate in made) return candidate
        }
        return resolve(name)?.let(::id)?.takeIf { it in made }
    }

    /** [name] without its form, and the form it named: "splash potion of swiftness" gives (swiftness, splash_potion). */
    fun split(name: String): Pair<String, String?> {
        val id = Names.normalize(name)
        for (form in FORMS.reversed()) {
            for ((prefix, suffix) in listOf("${form}_of_" to "", "" to "_$form", "${form.removeSuffix("_potion")}_" to "")) {
                if (prefix.isNotEmpty() && id.startsWith(prefix) && id.length > prefix.length) return id.removePrefix(prefix) to form
                if (suffix.isNotEmpty() && id.endsWith(suffix) && id.length > suffix.length) return id.removeSuffix(suffix) to form
            }
        }
        return id to null
    }

    /** The bottle item a form names (potion, splash_potion, lingering_potion), or null. */
    fun form(text: String): String? = when (Names.normalize(text)) {
        "potion", "drinkable", "normal", "plain" -> "potion"
        "splash", "splash_potion", "throwable" -> "splash_potion"
        "lingering", "lingering_potion", "cloud" -> "lingering_potion"
        else -> null
    }

    /** Bottles standing in one stand: at chain [step], [bottles] of them. */
    data class Held(val step: Int, val bottles: Int)

    /** Bottles a stand holds at most. */
    const val SLOTS = 3

    /**
     * Which stands that already hold bottles of the chain to keep, for [want] bottles in all: each
     * as its index in [held] and the bottles to add to it. [free] tells how many more bottles of a
     * step (and the stand's index) lie free around; the stands are taken in order.
     */
    fun standing(held: List<Held>, want: Int, free: (step: Int, Int) -> Int): List<Pair<Int, Int>> {
        var left = want
        val added = HashMap<Int, Int>()
        val kept = mutableListOf<Pair<Int, Int>>()
        held.forEachIndexed { index, stand ->
            if (left <= 0) return kept
            val room = (SLOTS - stand.bottles).coerceAtLeast(0)
            val spare = (free(stand.step, index) - (added[stand.step] ?: 0)).coerceAtLeast(0)
            val extra = minOf(room, spare, (left - stand.bottles).coerceAtLeast(0))
            added.merge(stand.step, extra, Int::plus)
            kept += index to extra
            left -= stand.bottles + extra
        }
        return kept
    }

    /**
     * New loads of at most three bottles for [count] bottles, at most [max] loads: the player's own
     * bottles part-way along the chain first ([own], by step), the furthest first, then water bottles
     * at step 0.
     */
    fun fill(count: Int, max: Int, own: Map<Int, Int>): List<Held> {
        val loads = mutableListOf<Held>()
        var left = count
        val supplies = own.filterKeys { it > 0 }.entries.sortedByDescending { it.key }.map { it.key to it.value } + (0 to Int.MAX_VALUE)
        for ((step, have) in supplies) {
            var there = minOf(have, left)
            while (there > 0 && loads.size < max) {
                val n = minOf(SLOTS, there)
                loads += Held(step, n)
                there -= n
                left -= n
            }
            if (left <= 0 || loads.size >= max) break
        }
        return loads
    }

    /** The loads queued behind [stands] stands, one list per stand, dealt out in turn. */
    fun <T> rounds(queue: List<T>, stands: Int): List<List<T>> {
        if (stands <= 0) return emptyList()
        val rounds = List(stands) { mutableListOf<T>() }
        queue.forEachIndexed { i, load -> rounds[i % stands] += load }
        return rounds
    }
}
