package chat.allay.core.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A snapshot of one item stack, free of the game's API: its [id], [count] and custom [name], its
 * enchantments, wear, potion, trim, what it holds ([contents], a [bundle] or a box), its [food]
 * and, on a full read, its [details].
 */
data class ItemData(
    val id: String,
    val count: Int,
    val name: String?,
    val enchants: Map<String, Int>,
    val storedEnchants: Map<String, Int>,
    val maxDurability: Short,
    val damage: Int,
    val potion: Potion?,
    val trim: Trim?,
    val contents: List<ItemData?>?,
    val bundle: Boolean,
    val food: Food?,
    val details: Details?,
) {
    /** An armour trim. */
    data class Trim(val pattern: String, val material: String)

    /** The food the stack restores. */
    data class Food(val nutrition: Int, val saturation: Float)

    /** One potion effect: [duration] in ticks, [amplifier] 0 for level 1. */
    data class Effect(val type: String, val amplifier: Int, val duration: Int, val infinite: Boolean, val instant: Boolean)

    /** A potion's [base] type with its [baseEffects], and the effects added on top. */
    data class Potion(val base: String?, val baseEffects: List<Effect>, val customEffects: List<Effect>)

    /** One firework burst: shape [type], [colors] and [fade] as RGB, [trail] and [flicker]. */
    data class Explosion(val type: String, val colors: List<Int>, val fade: List<Int>, val trail: Boolean, val flicker: Boolean)

    /** What a full read adds: lore, attributes, dye [color], repair cost, book, firework and map. */
    data class Details(
        val lore: List<String> = emptyList(),
        val unbreakable: Boolean = false,
        val attributes: List<Mechanics.Modifier> = emptyList(),
        val defaultAttributes: List<Mechanics.Modifier> = emptyList(),
        val color: Int? = null,
        val repairCost: Int? = null,
        val book: Book? = null,
        val firework: Firework? = null,
        val map: MapInfo? = null,
    )

    /** A book's text as counts: a signed book or one still being written. */
    sealed class Book {
        data class Written(val title: String?, val author: String?, val generation: String, val pages: Int) : Book()
        data class Writable(val pages: Int) : Book()
    }

    /** A rocket's [flight] (null on a star) and its bursts. */
    data class Firework(val flight: Int?, val explosions: List<Explosion>)

    /** A filled map: the area it covers, where, and whether it is locked; [empty] when no map is attached. */
    data class MapInfo(
        val empty: Boolean,
        val scale: Int = 0,
        val centerX: Int = 0,
        val centerZ: Int = 0,
        val world: String? = null,
        val dimension: String? = null,
        val locked: Boolean = false,
    )

    /** The short JSON of the stack, with its [slot] when given. */
    fun compact(slot: Int? = null): JsonObject = buildJsonObject {
        slot?.let { put("slot", it) }
        put("id", id)
        put("count", count)
        name?.let { put("name", Catalog.plain(it)) }
        if (enchants.isNotEmpty()) putJsonObject("enchantments") { enchants.forEach { (id, level) -> put(id, level) } }
        if (storedEnchants.isNotEmpty()) putJsonObject("stored_enchantments") { storedEnchants.forEach { (id, level) -> put(id, level) } }
        if (maxDurability > 0) {
            put("durability_left", maxDurability - damage)
            put("max_durability", maxDurability)
        }
        Items.potion(this@ItemData)?.let { put("potion", it) }
        trim?.let { putJsonObject("trim") { put("pattern", it.pattern); put("material", it.material) } }
        food?.let { putJsonObject("food") { put("nutrition", it.nutrition); put("saturation", it.saturation) } }
        contents?.let { stacks -> put("holds", stacks.sumOf { it?.count ?: 0 }) }
    }
}
