package chat.allay.core.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

val EXPERIMENTAL_TOOLS = setOf<String>()

/** Tools that build. */
val BUILD_TOOLS = setOf("build", "construct")

/** Tools that change the world. Operators only. */
val OPERATOR_TOOLS = setOf(
    "give_item", "teleport", "set_gamemode", "heal", "apply_effect", "set_time", "set_weather",
)

/** Tool names the client handles. */
val CLIENT_TOOLS = setOf(
    "get_player_status",
    "get_inventory",
    "get_surroundings",
    "look_at",
    "get_world",
    "get_statistics",
    "get_advancements",
    "get_recipes",
    "search_items",
    "search_commands",
    "locate_structure",
    "get_server",
    "get_locations",
    "get_nearby_players",
    "show_marks",
    "build",
    "inspect_redstone",
    "point_to",
    "sort_inventory",
    "reminders",
    "scan_nearby_containers",
    "find_item",
    "get_brewing_items",
    "get_brewing_recipe",
    "get_item_durability",
    "get_xp_info",
    "get_food_options",
    "ping_me",
    "locate_biome",
    "get_death_info",
    "find_villagers",
    "get_anvil_plan",
    "write_book",
    "set_timezone",
    "goals",
    "inspect_item",
    "get_allay_guide",
    "allay_settings",
    "send_message",
    "start_task",
    "message_task",
    "cancel_task",
    "say",
    "wait",
    "finish",
    "wait_for_items",
    "sources",
    "pick_blocks",
    "chests",
    "smelt",
    "brew",
    "craft",
    "anvil",
    "grindstone",
    "construct",
    "give_item",
    "teleport",
    "set_gamemode",
    "heal",
    "apply_effect",
    "set_time",
    "set_weather",
)

/** Whole numbers, also when JSON lands a count as "5.0". */
fun JsonObject.int(key: String): Int? {
    val primitive = (this[key] as? JsonPrimitive) ?: return null
    // "5.0" fails intOrNull, so the double path truncates it: 5.7 becomes 5.
    return primitive.intOrNull ?: primitive.doubleOrNull?.toInt()
}

fun JsonObject.double(key: String): Double? =
    (this[key] as? JsonPrimitive)?.doubleOrNull

fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

/** A trimmed, non-empty string, or null when absent, not a string or blank. */
fun JsonObject.string(key: String): String? {
    val primitive = (this[key] as? JsonPrimitive) ?: return null
    // Numbers and booleans are refused here, although int and double accept them.
    if (!primitive.isString) return null
    return primitive.contentOrNull?.trim()?.ifEmpty { null }
}

/**
 * Names to ask for: the strings in the array under [many], or else the
 * single string under [one]. More than [max] at once throws a [ToolError].
 */
fun JsonObject.asked(many: String, one: String, max: Int): List<String>? {
    val array = this[many] as? JsonArray
    // Non-string and blank entries drop out; trimming and the 64-character cut happen before
    // distinct, so names equal in their first 64 characters count once.
    val items = array?.mapNotNull { element ->
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.trim()?.ifEmpty { null }?.take(64)
    }?.distinct()
    // The limit counts only entries left after dropping and dedupe.
    if (items != null && items.size > max) throw ToolError("ask for at most $max at once")
    // An empty array, or one with only blanks, falls back to the single key.
    if (!items.isNullOrEmpty()) return items
    // Null when neither key gives a usable string.
    return string(one)?.take(64)?.let { listOf(it) }
}

const val NOT_OPERATOR = "only operators can do this"
