/*
 * Plans and carries out crafting for a player. The craft tool turns the requested name into an id,
 * builds a recipe book from the server's registered recipes, counts what the sources around the
 * player hold free of other tasks' holds, and passes these to Workshop.plan. A Missing result is
 * reported and nothing is taken. A Plan is described as JSON and, unless it is a dry run, its
 * ingredients are reserved and taken, smithing bases are retyped in their slots, and the leftovers
 * are given to the player. Firework items take their own path through Fireworks, and look plans
 * without a task, adding to a shared spent map so that later looks see fewer free items.
 */
package chat.allay.spigot.automation

import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Reservations
import chat.allay.core.tasks.SourceScope
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Booking
import chat.allay.core.tools.Catalog
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Fireworks
import chat.allay.core.tools.Items
import chat.allay.core.tools.SpecialRecipes
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.Workshop
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import chat.allay.spigot.tools.Catalogs
import chat.allay.spigot.tools.FireworkItems
import chat.allay.spigot.tools.InteractTools
import chat.allay.spigot.tools.Marks
import chat.allay.spigot.tools.ToolContext
import chat.allay.spigot.tools.data

import java.util.Locale

import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.Tag
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.inventory.FurnaceRecipe
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.RecipeChoice
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe
import org.bukkit.inventory.SmithingTransformRecipe
import org.bukkit.inventory.StonecuttingRecipe
import org.bukkit.inventory.meta.PotionMeta

/**
 * Crafting for the player: reads the server's recipes, plans a craft from what lies around the
 * player, and finds the stations near them.
 */
object Crafting {

    /**
     * Source scope that plan uses when it runs without a task, as it does when called from look.
     */
    private val LOOK = SourceScope(true)

    /**
     * Upper bound for the requested count: the craft tool clamps into 1..MAX_COUNT before
     * planning.
     */
    const val MAX_COUNT = 2304

    /**
     * Only these block types are collected by the Stations scan, so find can never return a type
     * missing from this set, whatever its predicate accepts.
     */
    private val STATIONS = setOf(
        Material.CRAFTING_TABLE,
        Material.STONECUTTER,
        Material.SMITHING_TABLE,
        Material.GRINDSTONE,
        Material.ANVIL,
        Material.CHIPPED_ANVIL,
        Material.DAMAGED_ANVIL,
        Material.FURNACE,
        Material.BLAST_FURNACE,
    )

    /**
     * The "craft" tool: plans the item from what lies around the player and, unless it's a dry run, takes the
     * ingredients, makes the parts on the way at the stations near and gives the result to the player.
     */
    val tool: ClientTool<ToolContext> = object : ClientTool<ToolContext> {
        override val name = "craft"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val player = context.requirePlayer()
            val task = context.requireTask()
            val automation = context.features.automation
            // Runs before the arguments are read or anything is planned.
            automation.require(player, task, Kind.CRAFTING)
            val name = args.string("item") ?: throw ToolError("item is required")
            // A missing count means 1, and out-of-range values are clamped: 0 or -5 becomes 1, and
            // 5000 becomes MAX_COUNT.
            val count = (args.int("count") ?: 1).coerceIn(1, MAX_COUNT)
            // Only the resolved id is used here. An unknown name throws a ToolError built from the
            // catalog's missing message.
            val id = target(context, name).first
            // Firework items skip the recipe planner, since their result depends on the firework
            // spec in the arguments.
            if (id in SpecialRecipes.FIREWORK_ITEMS) return fireworks(context, player, task, args, id, count)
            // With a task, plan returns only Missing or Planned or throws, so the cast in the else
            // branch holds.
            val planned = when (val plan = plan(context, player, name, count, task)) {
                is Workshop.Missing -> return missing(context, player, plan)
                else -> plan as Planned
            }
            // Smelting takes its time in a furnace: that is a furnaces agent's work.
            if (planned.plan.smelts.isNotEmpty()) throw ToolError(
                "this needs ${planned.plan.smelts.entries.joinToString { "${it.value} × ${it.key}" }} smelted first: " +
                    "a furnaces agent smelts them (start_task), then craft again")
            val lang = context.lang
            // A dry run returns the plan's description before anything is reserved, taken or
            // drained.
            if (args.bool("dry_run") == true)
                return ToolOutput(JsonObject(planned.described + ("crafted" to JsonPrimitive(false))), lang.text("summary.craft_plan"))
            // takeAll either takes every id in full or hands back what it took and throws, so the
            // steps below run only after all ingredients were taken.
            takeAll(player, task, planned.sources, automation.reservations, planned.takes, planned.book::match)
            // Drains as many water levels as the plan has bottles to fill, at the blocks
            // Water.near reported.
            planned.water?.let { Water.drain(it, planned.plan.fills) }
            // What is left once every step used its parts and made its result: the item and what was made spare.
            val left = HashMap(planned.plan.takes)
            // Worked example: takes {oak_log 1}; the planks step uses 1 log, 1 time, makes 4,
            // giving log 0 and planks 4; the stick step uses 2 planks, 1 time, makes 4, giving
            // planks 2 and stick 4.
            for (step in planned.plan.steps) {
                step.used.forEach { (part, n) -> left.merge(part, -n, Int::plus) }
                left.merge(step.recipe.result, step.times * step.recipe.makes, Int::plus)
            }
            // Read before the upgraded bases are subtracted, so the reported count includes items
            // upgraded in place.
            val made = left[planned.itemId] ?: 0
            // Upgraded items stay in their slots and keep what they carry.
            planned.upgraded.forEach { (slot, base) -> player.inventory.setItem(slot, base.clone().apply { type = planned.item!! }) }
            // Upgraded items are already in their slots, so they are removed from the leftovers
            // and not given a second time as new stacks.
            left.merge(planned.itemId, -planned.upgraded.size, Int::plus)
            // Gives only positive leftovers and never the base placeholder id. It adds whatever
            // each taken ingredient leaves behind in crafting, such as the empty bucket from a
            // milk bucket.
            give(player, stacks(planned.book, left.filter { (part, n) -> n > 0 && part != Workshop.base(planned.itemId) }) + remains(planned.takes))
            task.report("crafted $made × $id into the player's inventory (at their feet when it was full)")
            // The stonecutter is marked only when the plan used it; the table and smithing table
            // are non-null only when the plan needed them.
            val stations = listOfNotNull(planned.table, planned.cutter?.takeIf { Workshop.Station.STONECUTTER in planned.plan.stations }, planned.smithy)
            if (stations.isNotEmpty()) Marks.show(context.plugin, player,
                stations.map { Marks.Mark(it, null, "$made × ${id.replace('_', ' ')}", Marks.Hue.GREEN) }, 10)
            return ToolOutput(JsonObject(planned.described + ("crafted" to JsonPrimitive(true))),
                lang.text("summary.crafted", "count" to made, "item" to id))
        }
    }

    /**
     * The id crafting counts [stack] under, or null when it can't be counted: shulker boxes,
     * bundles, and potions that differ from the plain potion of their type.
     */
    fun key(stack: ItemStack): String? {
        // Plain stacks are counted under their material key, for example "oak_planks".
        if (Sources.plain(stack)) return stack.type.key.key
        // Shulker boxes and any bundle type, coloured ones included, are never counted.
        if (Tag.SHULKER_BOXES.isTagged(stack.type) || stack.type == Material.BUNDLE
            || stack.type.name.endsWith("_BUNDLE")
        ) return null
        // A catalog id that differs from the material key marks a custom item, which is counted
        // under that id.
        val id = Catalogs.id(stack)
        if (id != stack.type.key.key) return id
        // Any other stack that is neither plain nor custom counts only if it is a potion; for
        // example, an enchanted sword gives null.
        val meta = stack.itemMeta as? PotionMeta ?: return null
        // Potions with custom effects, a name, lore or no base type can't match a plain potion.
        if (meta.hasCustomEffects() || meta.hasDisplayName() || meta.hasLore() || meta.basePotionType == null) {
            return null
        }
        // Builds a fresh potion of the same material and base type. Only a stack similar to it
        // gets the bottle label, so any other meta difference gives null.
        val generated = ItemStack(stack.type)
        val generatedMeta = generated.itemMeta as PotionMeta
        generatedMeta.basePotionType = meta.basePotionType
        generated.itemMeta = generatedMeta
        return if (stack.isSimilar(generated)) Catalogs.bottle(stack).label else null
    }

    /** The server's recipes by result id, with the ids that name more than one item. */
    class Book(
        val recipes: Map<String, List<Workshop.Recipe>>,
        val results: Map<String, ItemStack>,
        private val exact: Map<String, Set<RecipeChoice>>,
        val ambiguous: Set<String>,
    ) {
        /** Matches stacks with [id]'s key that every exact choice recorded for [id] accepts. */
        fun match(id: String): (ItemStack) -> Boolean = { stack ->
            key(stack) == id && exact[id].orEmpty().all { it.test(stack) }
        }
    }

    /**
     * Each recipe becomes a Workshop.Recipe keyed by result id, with one slot per ingredient
     * holding the ids that slot accepts. Stonecutting recipes are added only when stonecutter is
     * true, and the water fill only when water is true. Ids with conflicting results or
     * unsatisfiable exact choices are made ambiguous and removed.
     */
    fun book(server: Server, stonecutter: Boolean = false, water: Boolean = false): Book {
        val recipes = LinkedHashMap<String, MutableList<Workshop.Recipe>>()
        val results = LinkedHashMap<String, ItemStack>()
        val exact = LinkedHashMap<String, MutableSet<RecipeChoice>>()
        val ambiguous = LinkedHashSet<String>()
        for (registered in server.recipeIterator()) {
            val ingredients: List<RecipeChoice?>
            val station: Workshop.Station
            when (registered) {
                is ShapedRecipe -> {
                    // Anything wider or taller than 2×2 needs a table: ["##","##"] fits the
                    // inventory grid, while ["###"] needs a table.
                    station = if (registered.shape.size > 2 || registered.shape.any { it.length > 2 }) Workshop.Station.TABLE
                    else Workshop.Station.INVENTORY
                    // Flattened row by row. Blank or unmapped shape characters give null and are
                    // dropped when the slots are built.
                    ingredients = registered.shape.flatMap { row -> row.map { registered.choiceMap[it] } }
                }
                is ShapelessRecipe -> {
                    // More than 4 ingredients can't fit the 2×2 inventory grid.
                    station = if (registered.choiceList.size > 4) Workshop.Station.TABLE else Workshop.Station.INVENTORY
                    ingredients = registered.choiceList
                }
                is StonecuttingRecipe -> {
                    // Stonecutting is only planned when a stonecutter was found near the player.
                    if (!stonecutter) continue
                    station = Workshop.Station.STONECUTTER
                    ingredients = listOf(registered.inputChoice)
                }
                is FurnaceRecipe -> {
                    // Smelting is used only when every input it takes stacks.
                    val input = (registered.inputChoice as? RecipeChoice.MaterialChoice)
                        ?.takeIf { choice -> choice.choices.all { it.maxStackSize > 1 } } ?: continue
                    // The furnace station sends these recipes into the plan's smelts, which the
                    // craft tool refuses.
                    station = Workshop.Station.FURNACE
                    ingredients = listOf(input)
                }
                else -> continue
            }
            // Each non-null ingredient becomes a slot: the set of ids that can fill it.
            val slots = ingredients.filterNotNull().map(::ids)
            // Skips recipes with no ingredients, and recipes where some slot accepts no countable
            // id, such as an exact choice of uncountable stacks or an unsupported choice type.
            if (slots.isEmpty() || slots.any { it.isEmpty() }) continue
            val output = registered.result.takeIf { !it.type.isAir } ?: continue
            // A result that key can't count, such as a shulker box, can't be a planning target.
            val id = key(output) ?: continue
            // Two recipes whose results share an id but are not similar stacks make that id
            // ambiguous.
            val previous = results[id]
            if (previous != null && !previous.isSimilar(output)) ambiguous += id
            // The first result seen is kept with amount 1 as the template that stacks clones when
            // giving items.
            results.putIfAbsent(id, output.clone().apply { amount = 1 })
            // The output amount is stored as how many one craft makes.
            recipes.getOrPut(id) { mutableListOf() } += Workshop.Recipe(id, output.amount, slots, station)
            // Records each exact choice under every id it accepts, for match and the ambiguity
            // check below.
            for (choice in ingredients.filterIsInstance<RecipeChoice.ExactChoice>()) {
                for (label in ids(choice)) exact.getOrPut(label) { LinkedHashSet() } += choice
            }
        }
        if (water) {
            // Filling glass bottles is modelled as a recipe, with Water.bottle() as the item it
            // makes.
            recipes.getOrPut(Workshop.WATER_BOTTLE) { mutableListOf() } += Workshop.FILL
            results.putIfAbsent(Workshop.WATER_BOTTLE, Water.bottle())
        }
        // An id is ambiguous when the item made under it fails its exact choices, or when no item
        // of that id passes them all; ambiguous ids then drop out of every recipe.
        for ((id, makers) in exact) {
            // Null when no recipe makes this id, in which case only the members are checked.
            val made = results[id]
            // Candidate items: the exact-choice stacks that count under this same id.
            val members = makers.flatMap { (it as RecipeChoice.ExactChoice).choices }.filter { key(it) == id }
            val fits = made == null || makers.all { it.test(made) }
            // Example: one recipe demands a renamed stick and another demands a plain stick, both
            // keyed "stick". No member passes both choices, so "stick" becomes ambiguous.
            if (!fits || members.none { member -> makers.all { it.test(member) } }) ambiguous += id
        }
        // Nothing ambiguous, so the maps are returned as built.
        if (ambiguous.isEmpty()) return Book(recipes, results, exact, ambiguous)
        // Drops ambiguous results and removes ambiguous ids from every slot. It then drops recipes
        // left with an empty slot, and result ids left with no recipe. exact is kept whole.
        return Book(
            recipes.filterKeys { it !in ambiguous }
                .mapValues { (_, list) ->
                    list.mapNotNull { recipe -> recipe.copy(slots = recipe.slots.map { it - ambiguous }).takeIf { it.slots.none(Set<String>::isEmpty) } }
                }.filterValues(List<Workshop.Recipe>::isNotEmpty),
            results.filterKeys { it !in ambiguous },
            exact,
            ambiguous,
        )
    }

    /** The item ids a recipe choice accepts. */
    private fun ids(choice: RecipeChoice): Set<String> = when (choice) {
        is RecipeChoice.MaterialChoice -> choice.choices.map { it.key.key }.toSet()
        is RecipeChoice.ExactChoice -> choice.choices.mapNotNull(::key).toSet()
        else -> emptySet()
    }

    /** The recipe that makes [item] at a smithing table, or null when none exists. */
    private fun smithingRecipe(server: Server, item: Material): SmithingTransformRecipe? {
        // Scans the whole recipe list on each call and returns the first transform recipe whose
        // result has the given material, ignoring meta.
        for (registered in server.recipeIterator()) {
            if (registered is SmithingTransformRecipe && registered.result.type == item) return registered
        }
        return null
    }

    /** The nearest usable station near the player that [accepts] takes, or null. */
    fun station(player: Player, radius: Int, sight: Boolean, accepts: (Material) -> Boolean): Block? =
        Stations(player, radius, sight).find(accepts)

    /**
     * Block coordinates as a JSON object, used in descriptions to point at stations.
     */
    private fun spot(block: Block) = buildJsonObject {
        put("x", block.x); put("y", block.y); put("z", block.z)
    }

    private fun missing(context: ToolContext, player: Player, missing: Workshop.Missing): ToolOutput {
        // Uses the same radius as the sources and station scans, so the advice matches what
        // crafting could reach.
        val radius = context.features.automation.settings().radius
        // With no task, or no ender_chest setting in its scope, the ender chest counts as allowed.
        val allowed = context.task?.scope?.ender_chest ?: true
        // The ender chest is only worth mentioning when crafting can't reach it already.
        val stored = if (allowed && Sources.enderNear(player, radius)) emptyList()
        else player.enderChest.contents.asIterable().data()
        // For each missing id, sums direct and nested matches in the stored contents; ids found
        // nowhere are dropped.
        val ender = missing.items.keys.associateWith { id ->
            stored.sumOf {
                val (direct, nested) = Items.matching(it) { found -> found == id }
                direct + nested
            }
        }.filterValues { it > 0 }
        val described = buildJsonObject {
            put("crafted", false)
            put("note", "tell the player what's missing; nothing was taken")
            if (ender.isNotEmpty()) {
                putJsonObject("in_ender_chest") { ender.forEach { (id, n) -> put(id, n) } }
                // Chooses the advice: ask for permission when the ender chest isn't allowed,
                // otherwise ask the player to stand near one.
                put(
                    "ender_chest",
                    if (!allowed) "the player hasn't allowed you their ender chest: ask whether you may use it; on yes call sources with ender_chest true, then craft again"
                    else "no ender chest within $radius blocks, and crafting takes from the player's only beside one: ask them to stand by an ender chest, then craft again",
                )
            }
        }
        return ToolOutput(
            JsonObject(described + short(missing)),
            context.lang.text("summary.craft_missing", "count" to missing.items.size),
            true,
        )
    }

    private fun target(context: ToolContext, name: String): Pair<String, Material?> {
        // Water names map to the water-bottle id with no Material, so no smithing lookup happens
        // for them.
        if (Workshop.water(name)) return Workshop.WATER_BOTTLE to null
        val catalog = Catalogs.build(context)
        // The custom lookup comes first, so a custom item wins over a vanilla material with the
        // same trimmed, lowercased name.
        val custom = catalog.find(name.trim().lowercase(Locale.ROOT), Catalog.Kind.CUSTOM)
        if (custom != null) return custom.id to null
        // Any exception from the material parse is swallowed, and resolution falls through to the
        // localized catalog search.
        runCatching { InteractTools.material(name).let { it.key.key to it } }.getOrNull()?.let { return it }
        val kinds = setOf(Catalog.Kind.ITEM, Catalog.Kind.CUSTOM)
        // Resolves display names in the context's name locale, over items and custom entries only.
        val entry = catalog.resolve(name, context.nameLocale, kinds)
            ?: throw ToolError(catalog.missing(name, context.nameLocale, kinds))
        if (entry.kind == Catalog.Kind.CUSTOM) return entry.id to null
        // The Material is null when the catalog id has no matching material; plan then skips
        // smithing for it.
        return entry.id to Material.matchMaterial(entry.id)
    }

    /**
     * Returns Planned or Workshop.Missing, or throws. With a task, a missing station or too little
     * water throws. Without a task (look), these are added to "needs" in the description. spent is
     * subtracted from the free counts, so earlier looks are taken into account.
     */
    private fun plan(
        context: ToolContext,
        player: Player,
        name: String,
        count: Int,
        task: Task?,
        spent: Map<String, Int> = emptyMap(),
    ): Any {
        val settings = context.features.automation.settings()
        val holds = context.features.automation.reservations
        val (itemId, item) = target(context, name)
        // One scan serves every station lookup below.
        val stations = Stations(player, settings.radius, settings.lineOfSight)
        val find: (Material) -> Block? = { type -> stations.find { it == type } }
        val needs = mutableListOf<String>()
        val cutter = find(Material.STONECUTTER)
        val water = Water.near(player)
        // Stonecutting recipes enter the book only when a cutter is near. The water fill enters it
        // when water is near, or always in look mode.
        val book = book(player.server, cutter != null, water != null || task == null)
        val recipes = book.recipes
        val smithing = item?.let { smithingRecipe(player.server, it) }
        // Checked before the recipe check, so an ambiguous id gets its own message even though the
        // book has dropped its recipes.
        if (itemId in book.ambiguous) {
            throw ToolError("$itemId names different items on this server (plugins' or data packs' items that share it), so crafting can't tell which one to make")
        }
        // An item with a smithing recipe passes even when the book has no recipe for it.
        if (smithing == null && recipes[itemId].isNullOrEmpty()) {
            throw ToolError(
                if (itemId == Workshop.WATER_BOTTLE) "no water source or filled cauldron within 8 blocks of the player to fill glass bottles at"
                else "$itemId has no crafting" + (if (cutter == null) "" else " or stonecutter") + " recipe on this server"
            )
        }
        val sources = Sources.around(player, settings.radius, task?.scope ?: LOOK)
        // Counts, for each distinct countable id in the sources, what is free to this task, minus
        // spent. Example: 10 free oak_planks with 4 spent gives 6; with 10 spent gives 0, and the
        // entry is dropped.
        val have = sources.list.flatMap { it.slots() }.filterNotNull().mapNotNull(::key).distinct()
            .associateWith { id -> sources.free(book.match(id), id, holds, task?.id ?: "") - (spent[id] ?: 0) }
            .filterValues { it > 0 }
            .toMutableMap()
        val smithy = if (smithing != null) {
            find(Material.SMITHING_TABLE) ?: run {
                if (task != null) {
                    throw ToolError("$itemId is made on a smithing table, and there's none near the player in plain sight")
                }
                null.also { needs += "smithing_table" }
            }
        } else null
        // Smithing recipes from Workshop.smithing. The result of the first one is the target the
        // planner works toward.
        val upgrade = smithing?.let {
            Workshop.smithing(itemId, ids(it.template), ids(it.addition), ids(it.base))
        }
        // Worn and offhand items always count as bases; inventory ones only when they have no key.
        val bases = smithing?.let { recipe ->
            val kinds = ids(recipe.base)
            (0..40).mapNotNull { slot ->
                player.inventory.getItem(slot)
                    ?.takeIf { kinds.contains(it.type.key.key) && (slot >= 36 || key(it) == null) }
                    ?.let { slot to it }
            }.sortedWith(compareByDescending<Pair<Int, ItemStack>> { it.second.enchantments.size }.thenBy { it.first })
        } ?: emptyList()
        // The base placeholder id stands for the base items found in the player's slots. Their
        // supply is the number of base slots found, minus what earlier looks spent.
        if (upgrade != null) {
            have[Workshop.base(itemId)] = bases.size - (spent[Workshop.base(itemId)] ?: 0)
        }
        // Without smithing, the plan aims straight at itemId.
        val target = upgrade?.first()?.result ?: itemId
        // Recipes for an upgrade result come only from the smithing list; all other ids come from
        // the book.
        val planned = Workshop.plan(target, count, have, { id: String ->
            upgrade?.filter { it.result == id }?.takeIf { it.isNotEmpty() } ?: recipes[id].orEmpty()
        })
        // Restates Missing in the player's terms: the base placeholder becomes the first base id
        // the recipe accepts. Parts naming the base become itemId and are then dropped together
        // with those already naming it.
        when (planned) {
            is Workshop.Missing -> return Workshop.Missing(
                planned.items.mapKeys { (id, _) ->
                    if (id == Workshop.base(itemId)) ids(smithing!!.base).first() else id
                },
                planned.parts.mapValues { (_, part) -> if (part == Workshop.base(itemId)) itemId else part }
                    .filterValues { it != itemId },
            )
            is Workshop.Plan -> {
                // A table is looked for only when some step needs the 3×3 grid.
                val table = if (!planned.needsTable) null else find(Material.CRAFTING_TABLE) ?: run {
                    if (task != null) {
                        throw ToolError("no crafting table near the player in plain sight; 3\u00d73 recipes need a real one")
                    }
                    null.also { needs += "crafting_table" }
                }
                // water.first is the count of water levels near; every bottle to fill needs one.
                if (planned.fills > 0 && (water?.first ?: 0) < planned.fills) {
                    if (task != null) {
                        throw ToolError("${planned.fills} glass bottles to fill, but the cauldrons near hold only ${water!!.first} levels of water, a bottle each")
                    }
                    needs += "water"
                }
                if (planned.smelts.isNotEmpty()) {
                    // Only noted for look. The craft tool rejects any plan with smelts.
                    if (listOf(Material.FURNACE, Material.BLAST_FURNACE).all { find(it) == null }) needs += "furnace"
                }
                val takes = planned.takes.filterKeys { it != Workshop.base(itemId) }
                // Bases are sorted with the most enchanted first, then by slot, so the
                // best-enchanted bases are upgraded first.
                val upgraded = bases.take(planned.takes[Workshop.base(itemId)] ?: 0)
                val described = buildJsonObject {
                    putJsonObject("takes") { takes.forEach { (id, n) -> put(id, n) } }
                    putJsonObject("makes") {
                        // The upgrade target is reported under the requested id.
                        planned.makes.forEach { (id, n) -> put(if (id == target) itemId else id, n) }
                    }
                    put("steps", buildJsonArray {
                        planned.steps.forEach { step ->
                            when {
                                // Internal base steps are left out of the listed steps.
                                step.recipe.result == Workshop.base(itemId) -> Unit
                                step.recipe.result == target && upgrade != null ->
                                    add("${step.times} \u00d7 $itemId on the smithing table")
                                step.recipe.station == Workshop.Station.STONECUTTER ->
                                    add("${step.times} \u00d7 ${step.recipe.result} on the stonecutter")
                                step.recipe.station == Workshop.Station.FURNACE ->
                                    add("${step.times} \u00d7 ${step.recipe.result} smelted from ${step.used.keys.joinToString(" and ")}")
                                step.recipe.station == Workshop.Station.WATER ->
                                    add("${step.times} \u00d7 glass_bottle filled with water" + if (water?.first == Int.MAX_VALUE) "" else " at a cauldron, a level each")
                                else -> add("${step.times} \u00d7 ${step.recipe.result}")
                            }
                        }
                    })
                    if (planned.smelts.isNotEmpty()) {
                        putJsonObject("smelt") { planned.smelts.forEach { (id, n) -> put(id, n) } }
                    }
                    if (table != null) put("table", spot(table))
                    // Same rule as the marks in run: the cutter is shown only when a step uses it.
                    if (cutter != null && Workshop.Station.STONECUTTER in planned.stations) put("stonecutter", spot(cutter))
                    if (smithy != null) put("smithing_table", spot(smithy))
                    if (upgrade != null) {
                        put("upgrades", buildJsonArray {
                            upgraded.forEach { (slot, base) ->
                                add(buildJsonObject {
                                    put("item", base.type.key.key)
                                    // Tells the player which slot's item will be upgraded, via
                                    // where.
                                    put("where", where(slot))
                                    put("enchantments", base.enchantments.size)
                                })
                            }
                        })
                    }
                    if (needs.isNotEmpty()) {
                        put("needs", buildJsonArray { needs.forEach { add(it) } })
                    }
                }
                return Planned(
                    itemId, item, planned, book, sources, water, table, cutter, smithy,
                    upgrade?.first(), bases, described,
                )
            }
            else -> throw ToolError("couldn't plan the craft")
        }
    }

    /**
     * Missing items by id, plus "missing_for" mapping each id to the part it was needed for, when
     * there are any.
     */
    private fun short(missing: Workshop.Missing) = buildJsonObject {
        putJsonObject("missing") { missing.items.forEach { (id, n) -> put(id, n) } }
        if (missing.parts.isNotEmpty()) {
            putJsonObject("missing_for") { missing.parts.forEach { (id, part) -> put(id, part) } }
        }
    }

    /**
     * Plans without a task, so missing stations become "needs" instead of errors. A successful
     * plan adds its takes to spent. Example: with 6 free planks, a first look taking 4 leaves the
     * next look seeing 2.
     */
    fun look(context: ToolContext, name: String, count: Int, spent: MutableMap<String, Int>): JsonObject =
        when (val planned = plan(context, context.requirePlayer(), name, count, null, spent)) {
            is Planned -> planned.described.also {
                planned.plan.takes.forEach { (id, n) -> spent.merge(id, n, Int::plus) }
            }
            is Workshop.Missing -> short(planned)
            else -> throw ToolError("couldn't plan the craft")
        }

    /**
     * Splits each count into full stacks using ceiling division. Example: n 130 with max 64 gives
     * 3 stacks of 64, 64 and 2. Ids with neither a recipe result nor a material are skipped.
     */
    private fun stacks(book: Book, items: Map<String, Int>): List<ItemStack> = items.flatMap { (id, n) ->
        val stack = book.results[id] ?: Material.matchMaterial(id)?.let { ItemStack(it) } ?: return@flatMap emptyList()
        val max = stack.maxStackSize
        (0 until (n + max - 1) / max).map { i -> stack.clone().apply { amount = minOf(max, n - i * max) } }
    }

    /**
     * For each taken ingredient, its crafting remainder, one per item taken.
     */
    private fun remains(takes: Map<String, Int>): List<ItemStack> = takes.mapNotNull { (id, n) ->
        Material.matchMaterial(id)?.craftingRemainingItem?.let { ItemStack(it, n) }
    }

    private fun fireworks(
        context: ToolContext,
        player: Player,
        task: Task,
        args: JsonObject,
        id: String,
        count: Int,
    ): ToolOutput {
        // A firework star may be planned without a firework spec; other firework items default to
        // an empty spec.
        val star = id == "firework_star"
        val spec = Fireworks.parse(args["firework"] as? JsonObject ?: if (star) null else JsonObject(emptyMap()), star)
        val needs = Fireworks.needs(spec, count, star)
        val settings = context.features.automation.settings()
        val holds = context.features.automation.reservations
        // Looked up only when the spec's grid needs a table.
        val table = if (needs.table) {
            station(player, settings.radius, settings.lineOfSight) { it == Material.CRAFTING_TABLE }
        } else null
        if (needs.table && table == null) {
            throw ToolError("these fireworks need a crafting table near the player: a grid holds more than 4 items")
        }
        val sources = Sources.around(player, settings.radius, task.scope)
        // Matches by key alone. Book is not built for fireworks, so exact-choice checks play no
        // part here.
        fun free(item: String) = sources.free({ key(it) == item }, item, holds, task.id)
        val takes = LinkedHashMap<String, Int>()
        val missing = LinkedHashMap<String, Int>()
        // Each need lists interchangeable items. The one with the most free is picked, and if even
        // that falls short, the lack is reported under the group label.
        needs.items.forEach { (choices, n) ->
            val item = choices.maxBy { free(it) }
            val lacking = n - free(item)
            if (lacking > 0) {
                missing[if (choices.size > 1) "any_mob_head" else item] = lacking
                return@forEach
            }
            // An item with its full count free is taken in full.
            takes[item] = n
        }
        val lang = context.lang
        // Missing items are reported before anything is taken, as with recipe crafting.
        if (missing.isNotEmpty()) {
            return ToolOutput(
                buildJsonObject {
                    put("crafted", false)
                    put("note", "tell the player what's missing; nothing was taken")
                    putJsonObject("missing") { missing.forEach { (item, n) -> put(item, n) } }
                },
                lang.text("summary.craft_missing", "count" to missing.size),
                true,
            )
        }
        val described = buildJsonObject {
            put("item", id)
            put("makes", needs.makes)
            putJsonObject("takes") { takes.forEach { (item, n) -> put(item, n) } }
            table?.let { put("crafting_table", spot(it)) }
        }
        // Dry run: the plan is returned before anything is taken.
        if (args.bool("dry_run") == true) {
            return ToolOutput(
                JsonObject(described + ("crafted" to JsonPrimitive(false))),
                lang.text("summary.craft_plan"),
            )
        }
        // Uses the same all-or-nothing taking as recipe crafting.
        takeAll(player, task, sources, holds, takes) { item -> { key(it) == item } }
        // A single item used as a template, cloned for each stack given.
        val made = FireworkItems.of(id, spec, 1)
        // Splits the output into stacks of at most 64. Example: 150 goes 150, 86, 22, giving
        // stacks of 64, 64 and 22. Crafting remainders are not given here.
        give(
            player,
            generateSequence(needs.makes) { (it - 64).takeIf { left -> left > 0 } }
                .map { made.clone().apply { amount = minOf(it, 64) } }
                .toList()
        )
        task.report("crafted ${needs.makes} \u00d7 $id into the player's inventory (at their feet when it was full)")
        table?.let {
            Marks.show(
                context.plugin, player,
                listOf(Marks.Mark(it, null, "${needs.makes} \u00d7 ${id.replace('_', ' ')}", Marks.Hue.GREEN)),
                10,
            )
        }
        return ToolOutput(
            JsonObject(described + ("crafted" to JsonPrimitive(true))),
            lang.text("summary.crafted", "count" to needs.makes, "item" to id),
        )
    }

    /**
     * Slot 20, for example, gives row (20-9)/9+1 = 2 and column (20-9)%9+1 = 3. Slots 36 to 39 are
     * armour, and anything else is the offhand.
     */
    private fun where(slot: Int) = when (slot) {
        in 0 until 9 -> "hotbar ${slot + 1}"
        in 9 until 36 -> "inventory row ${(slot - 9) / 9 + 1} column ${(slot - 9) % 9 + 1}"
        36 -> "worn: boots"
        37 -> "worn: leggings"
        38 -> "worn: chestplate"
        39 -> "worn: helmet"
        else -> "offhand"
    }

    private fun takeAll(
        player: Player,
        task: Task,
        sources: Sources,
        holds: Reservations,
        takes: Map<String, Int>,
        match: (String) -> (ItemStack) -> Boolean,
    ) {
        // Bookings made for this task, undone if any step fails.
        val booking = Booking(holds, task.id)
        val taken = mutableListOf<Pair<Sources.Source, List<ItemStack>>>()
        // Hands back everything taken so far and cancels the bookings.
        fun back(reason: String): Nothing {
            taken.forEach { (source, stacks) -> give(player, stacks, source) }
            booking.undo()
            throw ToolError(reason)
        }
        // Each id is reserved and then taken, in map order. On any failure, everything already
        // taken goes back to where it came from before the error is thrown.
        for ((id, n) in takes) {
            val matcher = match(id)
            if (!sources.reserve(matcher, id, n, holds, task.id)) back("someone took the $id meanwhile")
            // got is added before changed is checked, so stacks taken in a step that then reports
            // a change are handed back too.
            val (got, changed) = sources.takeReservedFrom(matcher, id, n, holds, task.id)
            taken += got
            if (changed != null) back("the $id changed meanwhile")
        }
    }

    private class Planned(
        val itemId: String,
        val item: Material?,
        val plan: Workshop.Plan,
        val book: Book,
        val sources: Sources,
        val water: Pair<Int, List<Block>>?,
        val table: Block?,
        val cutter: Block?,
        val smithy: Block?,
        val upgrade: Workshop.Recipe?,
        val bases: List<Pair<Int, ItemStack>>,
        val described: JsonObject,
    ) {
        /**
         * Same filter as plan uses for its takes: the base placeholder is never taken from
         * sources.
         */
        val takes: Map<String, Int>
            get() = plan.takes.filterKeys { it != Workshop.base(itemId) }

        /**
         * The first bases in plan order, one for each base the plan takes.
         */
        val upgraded: List<Pair<Int, ItemStack>>
            get() = bases.take(plan.takes[Workshop.base(itemId)] ?: 0)
    }

    /** The station blocks around a player, read once from chunk snapshots, nearest first. */
    class Stations(private val player: Player, private val radius: Int, private val sight: Boolean) {
        /**
         * Scanned once per Stations object. Each find call reuses this list and checks only the
         * live block.
         */
        private val blocks: List<Block> = run {
            val origin = player.location.block
            val world = player.world
            // The scan reaches at most 24 blocks, whatever the radius.
            val reach = minOf(radius, 24)
            // Clamped to the world's height range, so the snapshot is never read outside it.
            val low = maxOf(origin.y - reach, world.minHeight)
            val high = minOf(origin.y + reach, world.maxHeight - 1)
            val found = mutableListOf<Block>()
            // Chunk coordinates by shift. Example: x from -5 to 19 covers chunks -1 to 1.
            for (cx in ((origin.x - reach) shr 4)..((origin.x + reach) shr 4)) {
                for (cz in ((origin.z - reach) shr 4)..((origin.z + reach) shr 4)) {
                    // Unloaded chunks are skipped, so the scan never loads a chunk.
                    if (!world.isChunkLoaded(cx, cz)) continue
                    val snapshot = world.getChunkAt(cx, cz).getChunkSnapshot(false, false, false)
                    for (y in low..high) {
                        // Skips empty 16-high sections, indexed from the world's minimum height.
                        if (snapshot.isSectionEmpty((y - world.minHeight) shr 4)) continue
                        // The x and z ranges are clamped to both the reach and this chunk's 16
                        // columns.
                        for (x in maxOf(origin.x - reach, cx shl 4)..minOf(origin.x + reach, (cx shl 4) + 15)) {
                            for (z in maxOf(origin.z - reach, cz shl 4)..minOf(origin.z + reach, (cz shl 4) + 15)) {
                                if (snapshot.getBlockType(x and 0xf, y, z and 0xf) in STATIONS) {
                                    found += world.getBlockAt(x, y, z)
                                }
                            }
                        }
                    }
                }
            }
            // Nearest first, by squared distance to the player.
            found.sortedBy { it.location.distanceSquared(player.location) }
        }

        /**
         * Reads each block's current type, so a station broken since the scan is not accepted. The
         * first accepted block that Blocks.unusable clears wins.
         */
        fun find(accepts: (Material) -> Boolean): Block? =
            blocks.firstOrNull { accepts(it.type) && Blocks.unusable(player, it, radius, sight) == null }
    }
}
