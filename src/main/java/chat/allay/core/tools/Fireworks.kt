package chat.allay.core.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Firework rockets and stars as the model asks for them, and what crafting them takes. */
object Fireworks {
    /** A rocket: [flight] 1–3 and up to seven [stars]; a star alone is one star. */
    data class Spec(val flight: Int, val stars: List<Star>)

    /** One burst: its [shape], dye [colors], the [fade] colors, a [trail] and a [twinkle]. */
    data class Star(val shape: String, val colors: List<String>, val fade: List<String>, val trail: Boolean, val twinkle: Boolean)

    /** What crafting takes: whether a [table] is needed, the [items] (alternatives and count), and how many it [makes]. */
    data class Needs(val table: Boolean, val items: List<Pair<List<String>, Int>>, val makes: Int)

    /** The shapes, each with the item that gives it (none for a small ball). */
    private val SHAPES = mapOf(
        "small_ball" to emptyList(), "large_ball" to listOf("fire_charge"), "star" to listOf("gold_nugget"),
        "creeper" to listOf("creeper_head", "zombie_head", "skeleton_skull", "wither_skeleton_skull", "dragon_head", "piglin_head", "player_head"),
        "burst" to listOf("feather"),
    )

    private val SHAPE_ALIASES = mapOf("ball" to "small_ball", "small" to "small_ball", "large" to "large_ball",
        "big_ball" to "large_ball", "big" to "large_ball", "star_shaped" to "star", "creeper_face" to "creeper")

    private const val MAX_STARS = 7
    private const val MAX_DYES = 8

    /**
     * The firework in [json]: `{"flight": 1–3, "stars": [{"shape", "colors": [dyes], "fade": [dyes], "trail", "twinkle"}]}`;
     * a [star] takes exactly one, also given by its fields alone.
     * @throws ToolError on anything the game can't craft.
     */
    fun parse(json: JsonObject?, star: Boolean): Spec {
        if (json == null) {
            if (star) throw ToolError("a firework star needs its colors: firework {\"colors\": [\"red\"]}")
            return Spec(1, emptyList())
        }
        val flight = (json["flight"] as? JsonPrimitive)?.contentOrNull?.let {
            it.toDoubleOrNull()?.toInt() ?: throw ToolError("flight must be 1, 2 or 3")
        } ?: 1
        if (flight !in 1..3) throw ToolError("flight must be 1, 2 or 3")
        val given = json["stars"]
        val stars = when {
            given is JsonArray -> given.map { it as? JsonObject ?: throw ToolError("each star is an object with shape and colors") }
            given != null -> throw ToolError("stars must be a list")
            "colors" in json || "shape" in json -> listOf(json)
            else -> emptyList()
        }.map(::star)
        if (stars.size > MAX_STARS) throw ToolError("a rocket takes at most $MAX_STARS stars")
        if (star && stars.size != 1) throw ToolError("a firework star is exactly one star")
        return Spec(flight, stars)
    }

    private fun star(json: JsonObject): Star {
        val given = (json["shape"] as? JsonPrimitive)?.contentOrNull?.let(Names::normalize) ?: "small_ball"
        val shape = SHAPE_ALIASES[given] ?: given
        if (shape !in SHAPES) throw ToolError("shape must be small_ball, large_ball, star, creeper, or burst")
        val colors = colors(json, "colors")
        if (colors.isEmpty()) throw ToolError("each star needs 1–$MAX_DYES colors")
        return Star(shape, colors, colors(json, "fade"), flag(json, "trail"), flag(json, "twinkle") || flag(json, "flicker"))
    }

    private fun flag(json: JsonObject, key: String) = (json[key] as? JsonPrimitive)?.booleanOrNull == true

    /** The dye colors under [key]: names such as "light_blue" or "red_dye". */
    private fun colors(json: JsonObject, key: String): List<String> {
        val given = when (val value = json[key]) {
            null -> return emptyList()
            is JsonArray -> value.map { (it as? JsonPrimitive)?.contentOrNull ?: throw ToolError("$key are dye color names") }
            is JsonPrimitive -> listOfNotNull(value.contentOrNull)
            else -> throw ToolError("$key are dye color names")
        }
        if (given.size > MAX_DYES) throw ToolError("at most $MAX_DYES $key")
        return given.map { name ->
            val color = Names.normalize(name).removeSuffix("_dye").replace("grey", "gray")
            if (color !in Dyes.COLORS) throw ToolError("$name isn't a dye color; the colors are ${Dyes.COLORS.joinToString()}")
            color
        }
    }

    /** The raw items one star takes, and whether its crafts need a table (more than four items in a grid). */
    private fun star(star: Star): Pair<List<List<String>>, Boolean> {
        val items = listOf(listOf("gunpowder")) + star.colors.map { listOf("${it}_dye") } +
            listOfNotNull(SHAPES.getValue(star.shape).takeIf { it.isNotEmpty() }) +
            (if (star.trail) listOf(listOf("diamond")) else emptyList()) +
            (if (star.twinkle) listOf(listOf("glowstone_dust")) else emptyList())
        val fade = star.fade.map { listOf("${it}_dye") }
        return items + fade to (items.size > 4 || fade.isNotEmpty() && fade.size + 1 > 4)
    }

    /** What [count] of the firework takes: stars one per craft, rockets three per craft. */
    fun needs(spec: Spec, count: Int, star: Boolean): Needs {
        val crafts = if (star) count else (count + 2) / 3
        val items = mutableListOf<List<String>>()
        var table = false
        if (!star) {
            items += listOf("paper")
            repeat(spec.flight) { items += listOf("gunpowder") }
            table = 1 + spec.flight + spec.stars.size > 4
        }
        for (each in spec.stars) {
            val (needs, big) = star(each)
            items += needs
            table = table || big
        }
        val counted = items.groupingBy { it }.eachCount().map { (choices, n) -> choices to n * crafts }
        return Needs(table, counted, if (star) count else crafts * 3)
    }
}
