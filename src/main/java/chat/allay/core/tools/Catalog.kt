package chat.allay.core.tools

import chat.allay.expansion.Recipe
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale

/**
 * The items, potions and custom items of the server, found by id or by their names in a
 * player's language ([names] holds the game's tables per locale).
 */
class Catalog(val entries: List<Entry>, private val names: GameNames?) {

    enum class Kind { ITEM, POTION, CUSTOM }

    /**
     * One thing the catalog knows: its [id] and [kind], its [names] as translation keys, plain
     * [titles] by locale, where it comes from ([source]), the item a custom one is made on ([base]),
     * its [description], the material behind a custom item ([vanilla]) and how the server makes it
     * ([kinds]: crafting, smelting, stonecutting, smithing, brewing).
     */
    data class Entry(
        val id: String,
        val kind: Kind,
        val names: List<String> = emptyList(),
        val titles: Map<String, String> = emptyMap(),
        val source: String,
        val base: String? = null,
        val description: String? = null,
        val vanilla: String? = null,
        val kinds: Set<String> = emptySet(),
    )

    /** A search hit: the [entry], the [name] it matched or is shown by, and how well ([score]). */
    class Hit(val entry: Entry, val name: String?, val score: Int)

    private val byId: Map<String, List<Entry>> = entries.groupBy { it.id }

    /** The entry with exactly [id] of [kind]. */
    fun find(id: String, kind: Kind): Entry? = byId[id]?.firstOrNull { it.kind == kind }

    /** The names of [entry] in [locale] (English when null), the shown name first. */
    private fun namesOf(entry: Entry, locale: String?): List<String> {
        val code = locale?.let(GameNames::code) ?: GameNames.ENGLISH
        val table = names?.table(code).orEmpty()
        return listOfNotNull(entry.titles[code]) + entry.names.mapNotNull { table[it] }.map(::plain)
    }

    /** [entry]'s name in [locale], else in English; null when neither is known. */
    fun name(entry: Entry, locale: String?): String? =
        namesOf(entry, locale).firstOrNull()
            ?: if (locale != null) namesOf(entry, null).firstOrNull() else null

    /** The name of the item or potion [id] in [locale]. */
    fun label(id: String, locale: String?): String? =
        byId[Names.normalize(id)]?.firstNotNullOfOrNull { name(it, locale) }
            ?: byId[id.trim().lowercase(Locale.ROOT)]?.firstNotNullOfOrNull { name(it, locale) }

    /** [text] compared loosely: lower case, no formatting, spaces and underscores alike. */
    private fun key(text: String) = Names.normalize(plain(text))

    /** The entry [name] means: an id, else a name in [locale] or English, of one of [kinds]; null when none does exactly. */
    fun resolve(name: String, locale: String?, kinds: Set<Kind> = ALL): Entry? {
        val wanted = key(name)
        if (wanted.isEmpty()) return null
        val candidates = entries.filter { it.kind in kinds }
        candidates.firstOrNull { it.id == wanted || it.id == name.trim().lowercase(Locale.ROOT) }?.let { return it }
        candidates.firstOrNull { entry -> namesOf(entry, locale).any { key(it) == wanted } }?.let { return it }
        if (locale != null) candidates.firstOrNull { entry -> namesOf(entry, null).any { key(it) == wanted } }?.let { return it }
        return null
    }

    /** "no item called X; close ones: …" from a search among [kinds]. */
    fun missing(name: String, locale: String?, kinds: Set<Kind> = ALL): String {
        val close = search(name, locale, 5, kinds).map { hit -> hit.name?.let { "${hit.entry.id} ($it)" } ?: hit.entry.id }
        return "no item called $name" + if (close.isEmpty()) "" else "; close ones: ${close.joinToString()}"
    }

    /** Up to [limit] entries of [kinds] that [query] may mean, best first. */
    fun search(query: String, locale: String?, limit: Int, kinds: Set<Kind> = ALL): List<Hit> {
        val wanted = key(query)
        if (wanted.isEmpty() || limit <= 0) return emptyList()
        val words = wanted.split('_').filter { it.isNotEmpty() }
        return entries.asSequence().filter { it.kind in kinds }.mapNotNull { entry ->
            val shown = name(entry, locale)
            val texts = listOf(entry.id.substringAfter(':') to null) +
                (namesOf(entry, locale) + if (locale != null) namesOf(entry, null) else emptyList()).map { key(it) to it }
            texts.map { (text, original) -> score(wanted, words, text) to original }.maxByOrNull { it.first }
                ?.takeIf { it.first > 0 }?.let { (score, _) -> Hit(entry, shown, score) }
        }.sortedWith(compareByDescending<Hit> { it.score }.thenBy { it.entry.id.length }.thenBy { it.entry.id })
            .take(limit).toList()
    }

    /** How well [text] matches [wanted]: whole, start, inside, every word, or a typo or two away. */
    private fun score(wanted: String, words: List<String>, text: String): Int = when {
        text == wanted -> 100
        text.startsWith(wanted) -> 80
        wanted in text -> 60
        words.size > 1 && words.all { it in text } -> 50
        wanted.length >= 4 && Names.distance(wanted, text) <= maxOf(1, wanted.length / 4) -> 30
        else -> 0
    }

    /** One query's matches as JSON: `{"query": …, "matches": [{id, name, kind, source, made_by}]}`. */
    fun answer(query: String, locale: String?, limit: Int): JsonObject = buildJsonObject {
        put("query", query)
        put("matches", JsonArray(search(query, locale, limit.coerceIn(1, 50)).map { hit ->
            buildJsonObject {
                put("id", hit.entry.id)
                hit.name?.let { put("name", it) }
                if (hit.entry.kind != Kind.ITEM) put("kind", hit.entry.kind.name.lowercase(Locale.ROOT))
                if (hit.entry.source != "minecraft") put("source", hit.entry.source)
                hit.entry.description?.let { put("description", plain(it)) }
                if (hit.entry.kinds.isNotEmpty()) put("made_by", buildJsonArray { hit.entry.kinds.sorted().forEach { add(JsonPrimitive(it)) } })
            }
        }))
    }

    /** Several queries' matches: `{"results": [answer, …]}`. */
    fun answers(queries: List<String>, locale: String?, limit: Int): JsonObject = buildJsonObject {
        put("results", JsonArray(queries.map { answer(it, locale, limit) }))
    }

    companion object {
        /** Every kind. */
        val ALL: Set<Kind> = Kind.entries.toSet()

        /** Section-sign and `&` colour codes and hex colours. */
        private val CODES = Regex("(?i)[\u00a7&](x([\u00a7&][0-9a-f]){6}|[0-9a-fk-or])")

        /** [text] without formatting codes. */
        fun plain(text: String): String = text.replace(CODES, "")

        /** [base] with [added] laid over it: an added entry replaces the one with its id and kind. */
        fun merge(base: List<Entry>, added: List<Entry>): List<Entry> {
            val over = added.associateBy { it.id to it.kind }
            val kept = base.map { over[it.id to it.kind] ?: it }
            val present = base.map { it.id to it.kind }.toSet()
            return kept + added.filter { (it.id to it.kind) !in present }.distinctBy { it.id to it.kind }
        }

        /** An expansion's brewing [recipe] for [item]: its first ingredient the bottle (`potion <id>` or an item), its second the reagent. */
        fun brew(item: String, recipe: Recipe): Brewing.Brew? {
            if (recipe.type() != Recipe.Type.BREWING) return null
            val (bottle, reagent) = recipe.ingredients().map { it.text().substringBefore(" | ").trim() }.takeIf { it.size >= 2 } ?: return null
            val from = if (bottle.startsWith("potion ")) Brewing.Bottle("potion", bottle.removePrefix("potion ").trim())
            else Brewing.Bottle(bottle, bottle)
            return Brewing.Brew(from, reagent, Brewing.Bottle(item, item))
        }

        /** An expansion's recipe in the JSON shape the recipe tool gives the game's. */
        fun describe(recipe: Recipe): JsonObject? = buildJsonObject {
            if (recipe.count() > 1) put("makes", recipe.count())
            put("type", recipe.type().wire())
            when (recipe.type()) {
                Recipe.Type.CRAFTING_SHAPED -> {
                    put("shape", buildJsonArray { recipe.shape().forEach { add(JsonPrimitive(it)) } })
                    put("key", buildJsonObject { recipe.key().forEach { (symbol, ingredient) -> put(symbol.toString(), ingredient.text()) } })
                }
                Recipe.Type.CRAFTING_SHAPELESS ->
                    put("ingredients", buildJsonArray { recipe.ingredients().forEach { add(JsonPrimitive(it.text())) } })
                Recipe.Type.FURNACE, Recipe.Type.BLASTING, Recipe.Type.SMOKING, Recipe.Type.CAMPFIRE -> {
                    put("input", recipe.ingredients().firstOrNull()?.text() ?: return null)
                    put("seconds", recipe.seconds())
                    put("experience", recipe.experience())
                }
                Recipe.Type.STONECUTTING -> put("input", recipe.ingredients().firstOrNull()?.text() ?: return null)
                Recipe.Type.BREWING -> {
                    put("bottle", recipe.ingredients().getOrNull(0)?.text() ?: return null)
                    put("reagent", recipe.ingredients().getOrNull(1)?.text() ?: return null)
                }
            }
        }
    }
}
