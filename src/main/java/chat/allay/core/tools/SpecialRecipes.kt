/*
 * Keeps a fixed table of crafting recipes that have no grid shape, and answers questions about
 * them as JSON. Each entry pairs a recipe key with the item ids it can produce and a description
 * built once by recipe(). forItem and made filter this table against a caller's set of recipe
 * keys. A key starting with an underscore matches any caller key that ends with it, and any other
 * key must match exactly. fireworks() builds a separate guide that doesn't read the table, and
 * nothing here changes after the object initializes.
 */
package chat.allay.core.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Crafting recipes without a fixed shape, described as JSON for the
 * items they make.
 */
object SpecialRecipes {

    /**
     * Public text for a recipe that changes an item's look but keeps its contents, name and
     * enchantments; it has no entry in ALL, so forItem and made never return it.
     */
    const val TRANSMUTE =
        "the input and the material anywhere in the grid; the input keeps" +
            " what it holds, its name, and its enchantments, and takes the" +
            " new look"

    /**
     * A special recipe: [key] is its recipe key (a leading underscore
     * means a suffix shared by several keys), [makes] the items it can
     * produce, and [describe] its description.
     */
    class Special(
        val key: String,
        val makes: Set<String>,
        val describe: JsonObject,
    )

    /**
     * The items the "_dyed" entry makes. It must stay above ALL because object properties
     * initialize top to bottom and ALL reads this set while it is built; moved below, the set
     * would still be null at that point.
     */
    private val LEATHER = setOf(
        "leather_helmet", "leather_chestplate", "leather_leggings",
        "leather_boots", "leather_horse_armor", "wolf_armor",
    )

    /** One banner per dye color. */
    private val BANNERS = Dyes.COLORS.map { "${it}_banner" }.toSet()

    /**
     * Order here decides the order of forItem's results: with keys holding both map keys,
     * forItem("filled_map", keys) gives the map_cloning description and then the map_extending
     * one. The suffix rule means keys {"white_banner_duplicate"} enable "_banner_duplicate" and so
     * every banner. repair_item makes an empty set, so forItem never returns it and made adds
     * nothing for it, even when "repair_item" is present.
     */
    private val ALL: List<Special> = listOf(
        Special(
            key = "firework_rocket",
            makes = setOf("firework_rocket"),
            describe = recipe(
                "ingredients" to "1 paper, 1–3 gunpowder, and 0–7 firework" +
                    " stars, anywhere in the grid (a crafting table for more" +
                    " than 4 items)",
                "makes" to 3,
                "gunpowder" to "flight duration: 1 short, 2 higher, 3 the" +
                    " highest and the longest elytra boost",
                "stars" to "each star is one explosion with its colors and" +
                    " shape; with none it's a plain rocket, for flying with" +
                    " elytra",
            ),
        ),
        Special(
            key = "firework_star",
            makes = setOf("firework_star"),
            describe = recipe(
                "ingredients" to "1 gunpowder and 1–8 dyes, plus at most" +
                    " one shape item and optionally a diamond and glowstone" +
                    " dust, anywhere in the grid",
                "dyes" to "the explosion's colors, one per dye; several dyes" +
                    " make a multicolored burst",
                "shapes" to buildJsonObject {
                    // Each explosion shape is paired with the ingredient that selects it.
                    // fireworks() repeats these pairs with different wording ("a mob head" there),
                    // so an edit to one list doesn't reach the other.
                    put("small_ball", "no shape item")
                    put("large_ball", "fire_charge")
                    put("star", "gold_nugget")
                    put("creeper", "any mob head (#skulls)")
                    put("burst", "feather")
                },
                "trail" to "diamond",
                "twinkle" to "glowstone_dust: the sparks crackle after the" +
                    " blast",
            ),
        ),
        Special(
            key = "firework_star_fade",
            makes = setOf("firework_star"),
            describe = recipe(
                "ingredients" to "1 firework star and 1–8 dyes",
                "does" to "the star's explosion fades from its colors into" +
                    " these",
            ),
        ),
        Special(
            key = "book_cloning",
            makes = setOf("written_book"),
            describe = recipe(
                "ingredients" to "1 written book (an original or a copy of" +
                    " the original) and 1–8 books and quills",
                "makes" to "that many copies; the book itself stays. A copy" +
                    " of a copy can't be copied",
            ),
        ),
        Special(
            key = "map_cloning",
            makes = setOf("filled_map"),
            describe = recipe(
                "ingredients" to "1 filled map and 1–8 empty maps",
                "makes" to "that many more copies of the map; the original" +
                    " stays",
            ),
        ),
        Special(
            key = "map_extending",
            makes = setOf("filled_map"),
            describe = recipe(
                "ingredients" to "1 filled map in the middle of a crafting" +
                    " table and 8 paper around it, or 1 paper at a" +
                    " cartography table",
                "does" to "zooms the map out one level (a level 4 map is as" +
                    " wide as it gets)",
            ),
        ),
        Special(
            key = "_banner_duplicate",
            makes = BANNERS,
            describe = recipe(
                "ingredients" to "a banner with patterns and a blank banner" +
                    " of the same color",
                "makes" to "a copy of the patterns on the blank one; the" +
                    " original stays",
            ),
        ),
        Special(
            key = "shield_decoration",
            makes = setOf("shield"),
            describe = recipe(
                "ingredients" to "1 shield and 1 banner with patterns",
                "does" to "the shield takes the banner's base color and" +
                    " patterns; the banner is used up, and a decorated" +
                    " shield can't take another",
            ),
        ),
        Special(
            key = "_dyed",
            makes = LEATHER,
            describe = recipe(
                "ingredients" to "the leather armor piece (or leather horse" +
                    " armor, wolf armor) and 1–8 dyes",
                "does" to "the dyes mix into one color; dye it again to mix" +
                    " further, or wash it in a water cauldron to start over",
            ),
        ),
        Special(
            key = "tipped_arrow",
            makes = setOf("tipped_arrow"),
            describe = recipe(
                "ingredients" to "8 arrows around 1 lingering potion in a" +
                    " crafting table",
                "makes" to 8,
                "does" to "each arrow carries the potion's effect for an" +
                    " eighth of its time",
            ),
        ),
        Special(
            key = "decorated_pot",
            makes = setOf("decorated_pot"),
            describe = recipe(
                "ingredients" to "4 bricks or pottery sherds in a diamond" +
                    " in a crafting table: top is the back, sides are left" +
                    " and right, bottom is the front",
                "does" to "each sherd shows its picture on that side; plain" +
                    " bricks leave the side blank",
            ),
        ),
        Special(
            key = "repair_item",
            makes = emptySet(),
            describe = recipe(
                "ingredients" to "2 worn items of the same kind",
                "does" to "one item with both durabilities plus 5% more;" +
                    " enchantments are lost (a grindstone keeps the curse" +
                    " and gives experience back, an anvil keeps them)",
            ),
        ),
    )

    /** Builds a "crafting_special" description from key/value lines; other value types are skipped. */
    private fun recipe(vararg lines: Pair<String, Any>): JsonObject =
        buildJsonObject {
            // "type" is put before the lines, so a line whose key is also "type" would replace it,
            // because a later put on the same key overwrites the earlier value.
            put("type", "crafting_special")
            // Each value picks its JSON form by runtime type: "makes" to 3 becomes the number 3, a
            // JsonObject nests as it is, and a String stays a string. Any other type, such as a
            // Long, Double or Boolean, matches no branch and is dropped without an error, since
            // this when is a statement and need not cover every case.
            lines.forEach { (key, value) ->
                when (value) {
                    is String -> put(key, value)
                    is Int -> put(key, value)
                    is JsonObject -> put(key, value)
                    is List<*> -> put(key, JsonArray(value.map {
                        // List elements become JSON strings through toString, so a number 2 turns
                        // into "2" and a null element into "null".
                        JsonPrimitive(it.toString())
                    }))
                }
            }
        }

    /**
     * Gives the shared table itself with no filtering by keys; callers that need only the recipes
     * present use forItem or made.
     */
    fun all(): List<Special> = ALL

    /**
     * Whether the recipe is among [keys]; a key starting with an
     * underscore matches any key ending with it.
     */
    private fun present(special: Special, keys: Set<String>): Boolean =
        if (special.key.startsWith("_")) keys.any { it.endsWith(special.key) }
        else special.key in keys

    /** Descriptions of the present special recipes that make [item]. */
    fun forItem(item: String, keys: Set<String>): List<JsonObject> =
        ALL.filter { item in it.makes && present(it, keys) }.map { it.describe }

    /** All items made by the special recipes present in [keys]. */
    fun made(keys: Set<String>): Set<String> =
        ALL.filter { present(it, keys) }.flatMap { it.makes }.toSet()

    /** A guide to firework colors, shapes, effects and flight. */
    fun fireworks(): JsonObject = buildJsonObject {
        // One entry per Dyes.COLORS element, in that order, where a color c maps to "c_dye". The
        // object changes whenever that list changes.
        put("colors", buildJsonObject {
            Dyes.COLORS.forEach { put(it, "${it}_dye") }
        })
        put("shapes", buildJsonObject {
            put("small_ball", "nothing extra")
            put("large_ball", "fire_charge")
            put("star", "gold_nugget")
            put("creeper", "a mob head")
            put("burst", "feather")
        })
        // "fade" describes the firework_star_fade entry in the table: a finished star crafted
        // again with dyes.
        put("effects", buildJsonObject {
            put("trail", "diamond")
            put("twinkle", "glowstone_dust")
            put("fade", "craft the finished star again with 1–8 dyes")
        })
        // Kept as plain text rather than numbers, unlike "makes" in the table, so callers get no
        // numeric flight value from it.
        put("flight", "1–3 gunpowder in the rocket: the more, the higher it" +
            " flies before it bursts")
        // An array rather than an object, so the three tips keep their order and need no keys.
        put("show", buildJsonArray {
            add(JsonPrimitive("each rocket takes up to 7 stars, each a burst of its own:" +
                " mix shapes and colors in one rocket for a layered show"))
            add(JsonPrimitive("a grand star: gunpowder, 3–8 dyes, fire_charge, diamond," +
                " and glowstone_dust, then a fade with 1–3 more dyes"))
            add(JsonPrimitive("3 gunpowder lifts a big show high enough to see from" +
                " afar; for flying with elytra, rockets without stars"))
        })
    }

    /**
     * Matches the makes sets of the firework_rocket and firework_star entries. It is declared
     * after ALL, and ALL doesn't read it, so its place among the initializers doesn't matter.
     */
    val FIREWORK_ITEMS: Set<String> = setOf("firework_rocket", "firework_star")
}
