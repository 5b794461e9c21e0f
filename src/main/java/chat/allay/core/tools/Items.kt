/*
 * Turns item snapshots into JSON summaries and count totals. counts totals top-level stacks by id,
 * then calls inside twice to total shulker box and bundle contents separately, and trims each map
 * with countsTop. detail builds one item's full view: it starts from the item's compact fields,
 * then adds lore, attributes, potion effects, book, firework, map and nested stacks. It leans on
 * Mechanics for merging modifiers, tooltip values, effect durations and capping lists. The only
 * state is the read-only COLOR pattern.
 */
package chat.allay.core.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.math.abs

/** Presentation and totals for item snapshots. */
object Items {
    /**
     * Default kind limit for counts and the cap on nested stacks that detail lists.
     */
    const val MAX_CONTENTS = 27

    /**
     * Joins the base name with each custom effect, writing the level as amplifier plus one only
     * above zero, so base "swiftness" and a custom "speed" at amplifier 1 give "swiftness + speed
     * 2". Returns null when there is no potion data, or when the join is empty.
     */
    fun potion(item: ItemData): String? {
        val potion = item.potion ?: return null
        return (listOfNotNull(potion.base) + potion.customEffects.map {
            "${it.type}${if (it.amplifier > 0) " ${it.amplifier + 1}" else ""}"
        }).joinToString(" + ").takeIf { it.isNotEmpty() }
    }

    /** Totals the items held inside bundles and/or shulker boxes among the supplied stacks. */
    fun inside(items: Iterable<ItemData?>, bundles: Boolean = true, shulkerBoxes: Boolean = true): Map<String, Int> {
        val totals = LinkedHashMap<String, Int>()
        items.filterNotNull().forEach { item ->
            val bundle = item.bundle
            // Any item that is not a bundle is treated as a shulker box, so it is skipped only
            // when shulkerBoxes is false.
            if (bundle && !bundles || !bundle && !shulkerBoxes) return@forEach
            // Only one level of nesting is read, null slots are dropped, and counts for the same
            // id are summed in first-seen order.
            item.contents?.filterNotNull()?.forEach { nested -> totals.merge(nested.id, nested.count) { a, b -> a + b } }
        }
        return totals
    }

    fun counts(items: Iterable<ItemData?>, limit: Int = MAX_CONTENTS): JsonObject {
        val totals = LinkedHashMap<String, Int>()
        // Counts only the top-level stacks; nested contents are reported under their own keys
        // below.
        items.filterNotNull().forEach { totals.merge(it.id, it.count) { a, b -> a + b } }
        val insideBoxes = inside(items, bundles = false)
        val insideBundles = inside(items, shulkerBoxes = false)
        return buildJsonObject {
            put("items", countsTop(limit, totals))
            // For example, 30 distinct ids with a limit of 27 give more_kinds 3.
            if (totals.size > limit) put("more_kinds", totals.size - limit)
            if (insideBoxes.isNotEmpty()) put("inside_shulker_boxes", countsTop(limit, insideBoxes))
            if (insideBundles.isNotEmpty()) put("inside_bundles", countsTop(limit, insideBundles))
        }
    }

    /**
     * Returns the matching count of the stack itself and the matching count inside its contents as
     * a pair; a null item gives 0 to 0.
     */
    fun matching(item: ItemData?, match: (String) -> Boolean): Pair<Int, Int> {
        if (item == null) return 0 to 0
        val direct = if (match(item.id)) item.count else 0
        val indirect = item.contents?.filterNotNull()?.filter { match(it.id) }?.sumOf { it.count } ?: 0
        return direct to indirect
    }

    private fun map(map: ItemData.MapInfo, viewer: Spot?): JsonObject {
        if (map.empty) return buildJsonObject { put("empty", true) }
        // Each scale level doubles the side: scale 0 covers 128 blocks, scale 2 covers 512.
        val side = 128 shl map.scale
        return buildJsonObject {
            put("scale_level", map.scale)
            put("blocks_per_side", side)
            put("center_x", map.centerX)
            put("center_z", map.centerZ)
            map.dimension?.let { put("dimension", it) }
            put("locked", map.locked)
            // Whether the viewer stands within the square area the map covers.
            if (viewer != null) put("player_inside", map.world == viewer.world &&
                abs(viewer.x - map.centerX) <= side / 2 && abs(viewer.z - map.centerZ) <= side / 2)
        }
    }

    fun effects(item: ItemData): List<JsonObject> {
        val potion = item.potion ?: return emptyList()
        // The item id selects a duration scale that effectSeconds applies to every effect's
        // duration.
        val scale = Mechanics.potionDurationScale(item.id)
        return (potion.baseEffects + potion.customEffects).map { effect -> buildJsonObject {
            put("type", effect.type)
            put("level", effect.amplifier + 1)
            if (effect.instant) put("instant", true)
            else put("seconds", Mechanics.effectSeconds(effect.duration, scale, effect.infinite))
        }}
    }

    /**
     * Rounds to six decimal places and drops modifiers that become zero, so an amount of 0.0000001
     * disappears.
     */
    private fun rounded(modifiers: List<Mechanics.Modifier>): List<Mechanics.Modifier> =
        modifiers.map { it.copy(amount = Math.round(it.amount * 1_000_000.0) / 1_000_000.0) }.filter { it.amount != 0.0 }

    /**
     * Both the item's own and its default modifiers are rounded before Mechanics combines them.
     */
    fun attributes(details: ItemData.Details): List<Mechanics.Modifier> =
        Mechanics.effectiveModifiers(rounded(details.attributes), rounded(details.defaultAttributes))

    /**
     * Formats as six lowercase hex digits, so 16711680 gives "#ff0000".
     */
    private fun hex(rgb: Int) = "#%06x".format(rgb)

    private fun explosion(effect: ItemData.Explosion): JsonObject = buildJsonObject {
        put("shape", when (effect.type) { "BALL" -> "small_ball"; "BALL_LARGE" -> "large_ball"; else -> effect.type.lowercase() })
        putJsonArray("colors") { effect.colors.forEach { add(JsonPrimitive(hex(it))) } }
        if (effect.fade.isNotEmpty()) putJsonArray("fade_colors") { effect.fade.forEach { add(JsonPrimitive(hex(it))) } }
        if (effect.trail) put("trail", true)
        if (effect.flicker) put("twinkle", true)
    }

    fun detail(item: ItemData, viewer: Spot? = null): JsonObject {
        // A missing details block becomes an empty default, so the checks below find nothing to
        // add.
        val details = item.details ?: ItemData.Details()
        val attributes = attributes(details)
        val potionEffects = effects(item)
        return buildJsonObject {
            item.compact().forEach { (key, value) -> put(key, value) }
            // Keeps at most 10 lore lines and strips color codes before cutting each line to 120
            // characters.
            if (details.lore.isNotEmpty()) putJsonArray("lore") { details.lore.take(10).forEach { add(JsonPrimitive(it.replace(COLOR, "").take(120))) } }
            if (details.unbreakable) put("unbreakable", true)
            if (attributes.isNotEmpty()) {
                putJsonArray("attributes") { attributes.forEach { modifier -> add(buildJsonObject {
                    put("attribute", modifier.attribute); put("amount", modifier.amount); put("operation", modifier.operation); put("slot", modifier.slot)
                })}}
                // The tooltip is built only when at least one modifier survives rounding.
                val tooltip = Mechanics.tooltip(attributes)
                if (tooltip.isNotEmpty()) putJsonObject("tooltip") { tooltip.forEach { (key, value) -> put(key, value) } }
            }
            if (potionEffects.isNotEmpty()) putJsonArray("effects") { potionEffects.forEach { add(it) } }
            details.color?.let { put("dye_color", hex(it)) }
            details.repairCost?.let { put("repair_cost", it) }
            details.book?.let { book -> when (book) {
                is ItemData.Book.Written -> putJsonObject("book") {
                    book.title?.let { put("title", it) }; book.author?.let { put("author", it) }
                    put("generation", book.generation); put("pages", book.pages)
                }
                is ItemData.Book.Writable -> putJsonObject("book") { put("pages", book.pages) }
            }}
            details.firework?.let { firework -> putJsonObject("firework") {
                firework.flight?.let { put("flight", it) }
                putJsonArray("explosions") { firework.explosions.forEach { add(explosion(it)) } }
            }}
            details.map?.let { put("map", map(it, viewer)) }
            item.contents?.let {
                // Slot numbers come from positions in the full list, so empty slots leave gaps in
                // the numbering.
                val stacks = it.mapIndexedNotNull { slot, stack -> stack?.compact(slot) }
                // capped splits off the shown stacks and reports how many were left out.
                val (shown, more) = Mechanics.capped(stacks, MAX_CONTENTS)
                putJsonArray("contents") { shown.forEach { add(it) } }
                if (more > 0) put("more_stacks", more)
            }
        }
    }

    private fun countsTop(limit: Int, totals: Map<String, Int>): JsonObject = buildJsonObject {
        // The sort is stable, so ids with equal counts keep their first-seen order.
        totals.entries.sortedByDescending { it.value }.take(limit).forEach { put(it.key, it.value) }
    }

    /**
     * Matches a section sign followed by one code character, in either case.
     */
    private val COLOR = Regex("(?i)\u00a7[0-9A-FK-ORX]")
}
