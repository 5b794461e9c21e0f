/*
 * Supplies the chest, furnace, anvil, grindstone and building tools, each wrapped by `tool` so a
 * running task of the right kind is required before the body runs. Moving and smelting draw items
 * from Sources while honouring other tasks' reservations, and a move is recorded with Undo so it
 * can be put back. Smelting and building hand their long-running part to a Jobs.BlockJob
 * (`Smelting`, `Constructing`), which starting refuses while another job of the task is active.
 * Jobs then calls `check` on those jobs, and each job removes itself and posts a "[job]" message
 * that wakes the agent. The anvil and grindstone rewrite the player's inventory in one call.
 */
package chat.allay.spigot.automation

import chat.allay.core.Permissions
import chat.allay.core.Protocol
import chat.allay.core.building.Blueprint
import chat.allay.core.building.Construction
import chat.allay.core.building.Materials
import chat.allay.core.building.Shell
import chat.allay.core.tasks.Agents
import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Task
import chat.allay.core.tasks.TaskLimits
import chat.allay.core.tools.AnvilTargets
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Mechanics
import chat.allay.core.tools.Names
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import chat.allay.spigot.Claims
import chat.allay.spigot.tools.Anvils
import chat.allay.spigot.tools.Previews
import chat.allay.spigot.tools.ToolContext
import chat.allay.spigot.tools.id
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.Container
import org.bukkit.block.Furnace
import org.bukkit.entity.Player
import org.bukkit.inventory.BlastingRecipe
import org.bukkit.inventory.CookingRecipe
import org.bukkit.inventory.FurnaceRecipe
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.SmokingRecipe
import org.bukkit.inventory.meta.EnchantmentStorageMeta
import org.bukkit.inventory.meta.Repairable

/**
 * The automation kinds' hands that have no file of their own: moving items between chests, smelting in
 * furnaces, the anvil and the grindstone, and constructing a previewed build.
 */
object WorkTools {
    /** A tool of [kind]: it needs a player and an agent of that kind, which are checked before the body runs. */
    private fun tool(toolName: String, kind: Kind, body: (ToolContext, Player, Task, JsonObject) -> ToolOutput) =
        PickTools.tool(toolName) { context, player, args ->
            val task = context.requireTask()
            // The kind check runs after requireTask, so a call with no task fails before any kind
            // is looked at.
            context.features.automation.require(player, task, kind)
            body(context, player, task, args)
        }

    /**
     * Caps how many chests a chests scan lists and also how many furnaces a smelt scan lists.
     */
    private const val MAX_CHESTS = 20
    /**
     * Caps how many item kinds one contents listing shows.
     */
    private const val MAX_KINDS = 12
    /**
     * Caps how many furnaces one smelt start loads.
     */
    private const val MAX_FURNACES = 8

    /**
     * Used both to find an anvil station and to step an anvil down as it chips.
     */
    private val ANVILS = setOf(Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL)

    /** Where a block is, for the model. */
    private fun at(block: Block) = "${block.x} ${block.y} ${block.z}"

    /** What [items] hold, by the ids crafting counts them under, most first. */
    private fun contents(items: List<ItemStack?>) = buildJsonObject {
        // Null and air stacks are skipped, stacks are grouped under their crafting key or material
        // id and summed, then the twelve largest are kept: stacks of 64, 64 and 10 cobblestone
        // plus 5 dirt give cobblestone 138 and dirt 5.
        items.filterNotNull().filter { !it.type.isAir }.groupBy { Crafting.key(it) ?: it.type.key.key }
            .mapValues { (_, stacks) -> stacks.sumOf { it.amount } }.entries.sortedByDescending { it.value }
            .take(MAX_KINDS).forEach { (id, n) -> put(id, n) }
    }

    // ---- chests ----

    private val chests = tool("chests", Kind.CHESTS) { context, player, task, args ->
        val radius = context.features.automation.settings().radius
        when (val action = args.string("action")?.lowercase()) {
            "scan" -> {
                // Each found block is mapped to its root block and duplicates dropped, so one
                // container listed through two blocks is reported once.
                val found = Blocks.near(player.location, radius) { Blocks.storage(it.type) || Blocks.ender(it) }
                    .map(Blocks::root).distinct()
                ToolOutput(
                    buildJsonObject {
                        put("chests", buildJsonArray {
                            // Only the first twenty are described, while the summary count below
                            // uses every block found.
                            for (block in found.take(MAX_CHESTS)) add(buildJsonObject {
                                put("x", block.x)
                                put("y", block.y)
                                put("z", block.z)
                                put("type", block.type.key.key)
                                // The reason a chest can't be used is added for the model, and the
                                // chest is still listed.
                                Blocks.unsuitable(player, block)?.let { put("unsuitable", it.model) }
                                Blocks.signs(block).takeIf { it.isNotEmpty() }
                                    ?.let { put("signs", it.joinToString(" | ")) }
                                Blocks.frames(block).takeIf { it.isNotEmpty() }
                                    ?.let { frames -> put("frames", frames.joinToString { it.type.key.key }) }
                                // The ender chest is the player's own: it is read only once they allowed it.
                                if (Blocks.ender(block) && !task.scope.ender_chest) put("note",
                                    "the player's ender chest: ask them; on yes call sources with ender_chest true")
                                else Blocks.inventory(player, block)?.let { inventory ->
                                    put("items", contents(inventory.contents.toList()))
                                    // Free slots are empty or air slots, matching the count in the
                                    // sources tool.
                                    put("free_slots", inventory.contents.count { it == null || it.type.isAir })
                                }
                            })
                        })
                        // With no storage block in range, unreached adds a hint about ones that
                        // exist but can't be used.
                        if (found.isEmpty()) unreached(player, radius, "chests") { Blocks.storage(it.type) }
                    },
                    context.lang.text("summary.containers", "count" to found.size),
                )
            }
            "move" -> move(context, player, task, args)
            else -> throw ToolError("action must be scan or move, not $action")
        }
    }

    /**
     * Moves [count] of an item (all of it, or everything when no item is named) from `from` to `to`, each
     * "inventory" or a list of chests. What other tasks hold stays; what finds no room goes back. The move can
     * be put back with the undo button.
     */
    private fun move(context: ToolContext, player: Player, task: Task, args: JsonObject): ToolOutput {
        val automation = context.features.automation
        val radius = automation.settings().radius
        // Checked first, so nothing is read or reserved while the player is dead or away.
        if (!present(player)) throw ToolError("the player is dead or away; move things once they're back")
        // Sources are built with taking true and targets with taking false, so each side is
        // checked for the direction it is used in.
        val from = places(player, task, args["from"], radius, taking = true)
        val to = places(player, task, args["to"], radius, taking = false)
        // No item means every kind may move, limited to keys no other task holds at that source.
        val id = args.string("item")?.let {
            automation.agents.world.resolve(it) ?: throw ToolError("there is no item called $it")
        }
        // A count below one becomes one; no count means no limit.
        var left = args.int("count")?.coerceAtLeast(1) ?: Int.MAX_VALUE
        var moved = 0
        var full = 0
        // Undo records the player's inventory and every chest involved before and after the work,
        // which is what lets the undo button put it back.
        automation.undo.record(player, (from + to).mapNotNull { it.chest }) {
            for (source in from) {
                if (left <= 0) break
                val holds = automation.reservations
                // Items other agents hold here are not touched.
                val match = { stack: ItemStack ->
                    val key = Crafting.key(stack) ?: stack.type.key.key
                    if (id != null) key == id else holds.others(task.id, source.place, key) == 0
                }
                // For a named item, what other tasks hold is subtracted: 40 iron with 10 held
                // elsewhere gives 30, so a count of 50 takes 30. Unnamed moves already skip held
                // keys in `match`, so nothing is subtracted.
                val free = source.count(match) - (id?.let { holds.others(task.id, source.place, it) } ?: 0)
                for (stack in source.take(match, minOf(left, free))) {
                    // Each taken stack is offered to the targets in order, skipping a target at
                    // the same place as the source; each add returns what didn't fit, and once
                    // nothing is left later targets are passed over.
                    val rest = to.fold<Sources.Source, ItemStack?>(stack) { rest, target ->
                        if (rest == null || target.place == source.place) rest else target.add(rest)
                    }
                    // Only the part that found room counts as moved and against the remaining
                    // count.
                    val n = stack.amount - (rest?.amount ?: 0)
                    moved += n
                    left -= n
                    // What fit nowhere counts as no_room and goes back to its source; whatever the
                    // source can't take back is given to the player.
                    rest?.let {
                        full += it.amount
                        give(player, listOfNotNull(source.add(it)))
                    }
                }
            }
        }
        // The report names each place by its coordinates, or "the inventory" for the player.
        val what = id ?: "items"
        if (moved > 0) task.report(
            "moved $moved × $what from ${from.joinToString { it.chest?.let(::at) ?: "the inventory" }} to ${to.joinToString { it.chest?.let(::at) ?: "the inventory" }}"
        )
        return ToolOutput(
            buildJsonObject {
                put("moved", moved)
                if (full > 0) put("no_room", full)
                // The note only appears when something moved.
                if (moved > 0) put("note",
                    "the player can put it back with the undo button for ${automation.settings().undoMinutes} minutes")
            },
            context.lang.text("summary.moved", "count" to moved),
        )
    }

    /** The sources [value] names: "inventory", or chests the player may take from ([taking]) or put into. */
    private fun places(
        player: Player,
        task: Task,
        value: JsonElement?,
        radius: Int,
        taking: Boolean
    ): List<Sources.Source> {
        // The string "inventory" stands for the player's own inventory as a single source.
        if ((value as? JsonPrimitive)?.contentOrNull == "inventory")
            return listOf(Sources.at(player, emptyList(), false).list.first())
        // Chests are reduced to their root blocks without duplicates; an empty or unreadable list
        // fails with a hint about the accepted forms.
        val blocks = Blocks.list(player, value, radius).map(Blocks::root).distinct()
            .ifEmpty {
                throw ToolError("from and to are \"inventory\" or a list of chests ({x, y, z} or \"ender_chest\")")
            }
        return blocks.map { block ->
            if (Blocks.ender(block) && !task.scope.ender_chest) throw ToolError(
                "the player hasn't allowed their ender chest: ask them; on yes call sources with ender_chest true"
            )
            // The flags tell Blocks.unsuitable whether items are being put in or taken out, so the
            // check fits the direction of this side.
            Blocks.unsuitable(player, block, adding = !taking, taking = taking)?.let {
                throw ToolError("the ${block.type.key.key} at ${at(block)} can't be used: ${it.model}")
            }
            // An ender chest's place is keyed by the player's id, so every ender chest they open
            // counts as the same place for reservations and for skipping the source as a target.
            Sources.Source(if (Blocks.ender(block)) "ender:${player.uniqueId}" else Blocks.place(block), block,
                Blocks.inventory(player, block)!!)
        }
    }

    // ---- smelt ----

    /** How many items a fuel smelts, in halves: a plank smelts one and a half. */
    private fun burns(type: Material): Int = when {
        // Values are in half items: coal 16 is 8 items, a coal block 160 is 80, a blaze rod 24 is
        // 12, a dried kelp block 40 is 20 and a stick 1 is half an item.
        type == Material.COAL || type == Material.CHARCOAL -> 16
        type == Material.COAL_BLOCK -> 160
        type == Material.BLAZE_ROD -> 24
        type == Material.DRIED_KELP_BLOCK -> 40
        type == Material.STICK -> 1
        // Matched by name suffix, so every wood kind of log, planks or wood counts, including
        // stripped ones, at one and a half items each.
        type.name.endsWith("_LOG") || type.name.endsWith("_PLANKS") || type.name.endsWith("_WOOD") -> 3
        else -> 0
    }

    /** The furnace, blast furnace and smoker recipes of the server. */
    private fun cooking(player: Player): List<CookingRecipe<*>> = player.server.recipeIterator().asSequence()
        .filter { it is FurnaceRecipe || it is BlastingRecipe || it is SmokingRecipe }
        .map { it as CookingRecipe<*> }.toList()

    /** Whether a furnace of [type] cooks [recipe]. */
    private fun cooks(type: Material, recipe: CookingRecipe<*>) = when (type) {
        // Blast furnaces and smokers only take their own recipe class; any other furnace type
        // takes plain furnace recipes.
        Material.BLAST_FURNACE -> recipe is BlastingRecipe
        Material.SMOKER -> recipe is SmokingRecipe
        else -> recipe is FurnaceRecipe
    }

    /**
     * Null when the block's state is not a container, which callers treat as no furnace to use.
     */
    private fun inventory(block: Block): Inventory? = (block.state as? Container)?.inventory

    private fun empty(stack: ItemStack?) = stack == null || stack.type.isAir

    private val smelt = tool("smelt", Kind.FURNACES) { context, player, task, args ->
        val automation = context.features.automation
        val settings = automation.settings()
        when (val action = args.string("action")?.lowercase()) {
            "scan" -> {
                val found = Blocks.near(player.location, settings.radius) { Blocks.furnace(it.type) }
                val sources = Sources.around(player, settings.radius, task.scope)
                ToolOutput(
                    buildJsonObject {
                        put("furnaces", buildJsonArray {
                            for (block in found.take(MAX_CHESTS)) add(buildJsonObject {
                                put("x", block.x)
                                put("y", block.y)
                                put("z", block.z)
                                put("type", block.type.key.key)
                                // Slots 0 to 2 of a furnace inventory are the input, the fuel and
                                // the result.
                                inventory(block)?.let { put("holds", contents((0..2).map(it::getItem))) }
                                // Burning means fuel is being consumed now, not that a fuel stack
                                // is waiting in the slot.
                                put("burning", ((block.state as? Furnace)?.burnTime ?: 0) > 0)
                                (Blocks.unusable(player, block, settings.radius, settings.lineOfSight)?.model
                                    ?: "busy with another agent's job".takeIf { Jobs.busy(block, task) })
                                    ?.let { put("unsuitable", it) }
                            })
                        })
                        if (found.isEmpty()) unreached(player, settings.radius, "furnaces") { Blocks.furnace(it.type) }
                        // Only plain stacks that burn are listed, drawn from every source around
                        // the player.
                        put("fuel_at_hand", contents(sources.list.flatMap { it.slots() }
                            .filter { it != null && burns(it.type) > 0 && Sources.plain(it) }))
                        // The output target the player saved for furnaces before, if any, is shown
                        // so the agent can offer it.
                        Jobs.saved(player, Kind.FURNACES, context.features.settings)?.let { put("player_output", it) }
                    },
                    context.lang.text("summary.furnaces", "count" to found.size),
                )
            }
            "start" -> startSmelting(context, player, task, args)
            "collect" -> {
                // A target is required here; `remember` asks for it to be saved for next time.
                val to = Jobs.target(player, args["to"], Kind.FURNACES, context.features.settings,
                    args.bool("remember") == true)
                    ?: throw ToolError("to is required: \"inventory\", \"auto\", or chests; ask the player")
                // Collecting while this task's smelting job runs would take output the job still
                // counts on.
                val job = automation.agent(task).job as? Smelting
                if (job != null && Jobs.active(job)) throw ToolError("still smelting; wait for the job to end")
                // Furnaces come from the arguments, else from the task's last smelting job, else
                // the call fails.
                val furnaces = Blocks.list(player, args["furnaces"], settings.radius)
                    .ifEmpty { job?.blocks?.toList().orEmpty() }
                    .ifEmpty { throw ToolError("which furnaces? pass furnaces") }
                if (!present(player)) throw ToolError("the player is dead or away; collect once they're back")
                // Blocks that are no longer furnaces or can't be used are skipped rather than
                // failing the call.
                val items = furnaces.filter {
                    Blocks.furnace(it.type) &&
                        Blocks.unusable(player, it, settings.radius, settings.lineOfSight) == null
                }.flatMap(::output)
                // Each output slot is cleared by `output` before its items are delivered.
                Jobs.deliver(player, items, to)
                if (items.isNotEmpty())
                    task.report("collected ${Jobs.counts(items)} from the furnaces to ${Jobs.describe(to)}")
                ToolOutput(buildJsonObject { put("collected", items.sumOf { it.amount }) },
                    context.lang.text("summary.collected", "count" to items.sumOf { it.amount }))
            }
            else -> throw ToolError("action must be scan, start, or collect, not $action")
        }
    }

    /** Takes what a furnace made out of it. */
    private fun output(block: Block): List<ItemStack> {
        val inventory = inventory(block) ?: return emptyList()
        // The result slot is emptied even when it held nothing.
        return listOfNotNull(inventory.getItem(2)?.takeUnless { it.type.isAir }).also { inventory.setItem(2, null) }
    }

    /**
     * Loads the free furnaces near the player with [count] of what makes the item (or of the item to smelt), and
     * with the fuel for it, both taken from the sources around; the job wakes the agent when all is done.
     */
    private fun startSmelting(context: ToolContext, player: Player, task: Task, args: JsonObject): ToolOutput {
        val automation = context.features.automation
        val settings = automation.settings()
        val holds = automation.reservations
        // One job per task: an active job refuses the start, while an ended one is replaced
        // further down.
        automation.agent(task).job?.takeIf(Jobs::active)
            ?.let { throw ToolError("this task already runs a job; one per task") }
        val name = args.string("item") ?: throw ToolError("item is required: what to make, or what to smelt")
        // The name goes through the world's item resolver and then to a Material; either failing
        // gives the same error.
        val type = automation.agents.world.resolve(name)?.let(Material::matchMaterial)
            ?: throw ToolError("there is no item called $name")
        val all = cooking(player)
        // What makes the item; else the item is what goes in.
        val recipes = all.filter { it.result.type == type }
            .ifEmpty { all.filter { it.inputChoice.test(ItemStack(type)) } }
        // Neither a recipe producing the item nor one consuming it was found.
        if (recipes.isEmpty()) throw ToolError("no furnace makes or smelts $name")
        // Unlike collect, the target may be absent; then the product waits in the furnaces when
        // the job ends.
        val to = Jobs.target(player, args["to"], Kind.FURNACES, context.features.settings,
            args.bool("remember") == true)
        // Furnaces come from the arguments, else from the blocks the player picked for this task,
        // else from every furnace in range.
        val furnaces = Blocks.list(player, args["furnaces"], settings.radius)
            .ifEmpty { automation.picking.picked(player, task) }
            .ifEmpty { Blocks.near(player.location, settings.radius) { Blocks.furnace(it.type) } }
            .filter { block ->
                val inventory = inventory(block)
                // A furnace qualifies when its input slot is empty, its type cooks one of the
                // recipes, the player can use it, no other job holds it, its result slot is empty
                // or holds a matching product, and its fuel slot is empty or holds fuel.
                Blocks.furnace(block.type) && inventory != null && empty(inventory.getItem(0)) &&
                    recipes.any { cooks(block.type, it) } &&
                    Blocks.unusable(player, block, settings.radius, settings.lineOfSight) == null &&
                    !Jobs.busy(block, task) &&
                    inventory.getItem(2).let { empty(it) || recipes.any { r -> r.result.isSimilar(it) } } &&
                    inventory.getItem(1).let { empty(it) || burns(it!!.type) > 0 }
            }.take(MAX_FURNACES)
        if (furnaces.isEmpty())
            throw ToolError("no free furnace within ${settings.radius} blocks of the player cooks $name")
        val sources = Sources.around(player, settings.radius, task.scope)
        // The input at hand that the most of lies around, for these furnaces.
        val inputs = sources.list.flatMap { it.slots() }.filterNotNull()
            .filter { stack -> recipes.any { r -> r.inputChoice.test(stack) && furnaces.any { cooks(it.type, r) } } }
            .mapNotNull(Crafting::key).distinct()
        // For each candidate input key, counts what is free after other tasks' reservations.
        val free = inputs.associateWith { key -> sources.free({ Crafting.key(it) == key }, key, holds, task.id) }
        // The input with the most free items wins; ties go to the first found.
        val input = free.maxByOrNull { it.value }?.key
        // Three furnaces allow at most 192; a missing count means one.
        val count = (args.int("count") ?: 1).coerceIn(1, 64 * furnaces.size)
        // Rounds up: a count of 10 over 3 furnaces gives a share of 4.
        val share = (count + furnaces.size - 1) / furnaces.size
        // Only as many furnaces as the share needs are used: 10 with share 4 uses 3.
        val used = furnaces.take((count + share - 1) / share)
        // The last furnace takes the remainder: 10 becomes 4, 4 and 2; 5 over 4 furnaces (share 2)
        // becomes 2, 2 and 1.
        val loads = used.mapIndexed { i, block -> block to minOf(share, count - i * share) }
        // Fuel already in a furnace counts; the rest comes as one kind of fuel at hand.
        val fuels = sources.list.flatMap { it.slots() }.filterNotNull()
            .filter { burns(it.type) > 0 && Sources.plain(it) }.map { it.type }.distinct()
        // Each load needs two halves per item, less what the fuel already in the slot gives: 4
        // items need 8 halves, so one coal already there (16) leaves none, and the furnace's own
        // fuel kind is kept for topping up.
        val extra = loads.associate { (block, n) ->
            val fuel = inventory(block)!!.getItem(1)?.takeUnless { it.type.isAir }
            block to ((n * 2 - (fuel?.let { burns(it.type) * it.amount } ?: 0)).coerceAtLeast(0) to fuel?.type)
        }
        // The new fuel is the kind with the most halves at hand, counting every plain stack
        // whether reserved or not.
        val fuel = fuels.maxByOrNull { kind -> sources.count { it.type == kind && Sources.plain(it) } * burns(kind) }
        // Halves are turned into items per furnace, rounding up, then summed per kind: with planks
        // (3) needs of 8 and 4 halves take 3 and 2, so 5 planks. A null kind means no fuel at all
        // is at hand.
        val needFuel = extra.values.filter { it.first > 0 }.groupBy({ it.second ?: fuel }, { it.first })
            .mapValues { (kind, halves) ->
                if (kind == null) 0 else halves.sumOf { (it + burns(kind) - 1) / burns(kind) }
            }
        // Lists every shortfall under its item name so the agent can tell the player in one go.
        val missing = buildJsonObject {
            // A free count of 6 against 10 reports 4 missing; with no input found the whole count
            // is reported under the requested name.
            if (input == null || free.getValue(input) < count)
                put(input ?: name, count - (input?.let(free::getValue) ?: 0))
            if (needFuel.containsKey(null)) put("fuel", "coal, charcoal, logs or planks")
            needFuel.forEach { (kind, n) ->
                if (kind != null && n > 0)
                    sources.free({ it.type == kind && Sources.plain(it) }, kind.key.key, holds, task.id)
                        .let { if (it < n) put(kind.key.key, n - it) }
            }
        }
        // Nothing has been reserved or taken yet, so returning here leaves the sources untouched.
        if (missing.isNotEmpty()) return ToolOutput(
            buildJsonObject {
                put("started", false)
                put("missing", missing)
                put("note", "tell the player what's missing; nothing was taken")
            },
            context.lang.text("summary.craft_missing", "count" to missing.size), true,
        )
        // Non-null here, since a missing input would have been listed above and returned.
        val key = input!!
        // Reserving first and then taking what was reserved keeps other tasks from claiming the
        // same items in between.
        fun take(match: (ItemStack) -> Boolean, id: String, n: Int): List<ItemStack> {
            sources.reserve(match, id, n, holds, task.id)
            return sources.takeReserved(match, id, n, holds, task.id).first
        }
        val taken = take({ Crafting.key(it) == key }, key, count).toMutableList()
        // No null key is left here: a null kind would have put "fuel" into the missing list.
        val burning = needFuel.mapKeys { it.key!! }.mapValues { (kind, n) ->
            take({ it.type == kind && Sources.plain(it) }, kind.key.key, n).toMutableList()
        }
        for ((block, n) in loads) {
            val inventory = inventory(block)!!
            // Each furnace gets its share as one stack in the input slot.
            inventory.setItem(0, portion(taken, n))
            val (halves, had) = extra.getValue(block)
            val kind = had ?: fuel
            if (halves > 0 && kind != null) {
                // The fuel stack holds the rounded-up item count, and the fuel already in the slot
                // is added onto it, since that fuel is either the same kind or absent.
                val stack = portion(burning.getValue(kind), (halves + burns(kind) - 1) / burns(kind))
                stack.amount += inventory.getItem(1)?.amount ?: 0
                inventory.setItem(1, stack)
            }
        }
        // What rounding left over goes back to the player.
        give(player, taken + burning.values.flatten())
        // The product is taken from the recipe that accepts the chosen input, falling back to the
        // first recipe.
        val product = (recipes.firstOrNull { r -> r.inputChoice.test(ItemStack(Material.matchMaterial(key) ?: type)) }
            ?: recipes.first()).result.type
        // Only the furnaces actually loaded are watched.
        val job = Smelting(task, player, loads.map { it.first }, key, product, to)
        automation.agent(task).job = job
        Jobs.add(job)
        return ToolOutput(
            buildJsonObject {
                put("started", true)
                put("smelting", "$count × $key into ${product.key.key}")
                put("furnaces", buildJsonArray { loads.forEach { (block, n) -> add("${at(block)}: $n") } })
                put("note", "end this wake; you wake with [job] smelting when it's done")
            },
            context.lang.text("summary.smelting", "count" to count),
        )
    }

    /** Takes [n] items out of [pile] (stacks of one kind) as one stack. */
    private fun portion(pile: MutableList<ItemStack>, n: Int): ItemStack {
        // Requires a non-empty pile. Stacks are drawn from the front and used ones removed: from a
        // pile of 64 and 10 a portion of 70 takes all 64 and 6, leaving 4 behind.
        val stack = pile.first().clone().apply { amount = 0 }
        while (stack.amount < n && pile.isNotEmpty()) {
            val next = pile.first()
            val k = minOf(n - stack.amount, next.amount)
            stack.amount += k
            if (k == next.amount) pile.removeAt(0) else next.amount -= k
        }
        return stack
    }

    /** The furnaces an agent loaded: it wakes the agent when they are done, or stop for want of fuel. */
    private class Smelting(
        override val task: Task,
        val player: Player,
        override val blocks: List<Block>,
        val input: String,
        val product: Material,
        val to: Jobs.Output?,
    ) : Jobs.BlockJob {
        /**
         * Each furnace is done once its input slot is empty; a furnace in an unloaded chunk only
         * keeps the job waiting.
         */
        override fun check() {
            val automation = Jobs.automation
            var done = true
            for (block in blocks) {
                if (!Jobs.loaded(block)) {
                    done = false
                    continue
                }
                // Reports interference with a localised reason naming the block and its
                // coordinates.
                val changed = { key: String ->
                    automation.interfered(task, automation.text(task, key, "block" to block.type.key.key,
                        "x" to block.x, "y" to block.y, "z" to block.z))
                }
                // A broken or replaced furnace ends this check through interference, without
                // reading the other furnaces.
                if (!Blocks.furnace(block.type)) return changed("automation.reason.broken")
                val inventory = inventory(block) ?: return
                // An empty input slot means this furnace has finished.
                val left = inventory.getItem(0)?.takeUnless { it.type.isAir } ?: continue
                // Input of another kind means someone changed the furnace.
                if (Crafting.key(left) != input) return changed("automation.reason.changed")
                done = false
                // Not burning with nothing in the fuel slot means it will never finish, so the job
                // ends and the agent is told how much input is left.
                if (((block.state as? Furnace)?.burnTime ?: 0) <= 0 && empty(inventory.getItem(1))) {
                    Jobs.remove(this)
                    return automation.post(task,
                        "[job] smelting stopped: the furnace at ${at(block)} ran out of fuel with ${left.amount} × $input left")
                }
            }
            // Some furnace is still at work or unloaded, so the job stays for the next check.
            if (!done) return
            Jobs.remove(this)
            // Output is delivered only when a target was given and the player is present;
            // otherwise it stays and the agent is told to collect it.
            val report = if (to != null && present(player)) {
                val items = blocks.flatMap(::output)
                Jobs.deliver(player, items, to)
                "smelting done: ${Jobs.counts(items)} went to ${Jobs.describe(to)}"
            } else "smelting done: the ${product.key.key} waits in the furnaces (${blocks.joinToString("; ", transform = ::at)}); collect it"
            task.report(report)
            automation.post(task, "[job] $report")
        }

        override fun cancel() = Jobs.remove(this)
    }

    // ---- anvil and grindstone ----

    /** The station of [accepts] the player can use, or a [ToolError] that says none is near. */
    private fun station(context: ToolContext, player: Player, what: String, accepts: (Material) -> Boolean): Block {
        val settings = context.features.automation.settings()
        // Radius and line of sight come from the automation settings, the same limits as for
        // chests and furnaces.
        return Crafting.station(player, settings.radius, settings.lineOfSight, accepts)
            ?: throw ToolError(
                "no $what within ${settings.radius} blocks that the player can use: ask them to stand by one"
            )
    }

    private val anvil = tool("anvil", Kind.CRAFTING) { context, player, task, args ->
        val block = station(context, player, "anvil") { it in ANVILS }
        // Non-integer entries are dropped from the given slots.
        val given = (args["slots"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
        val world = context.features.automation.agents.world
        val hand = player.inventory.heldItemSlot
        // Anvils.target picks the item to work on, resolving names through the world's item
        // resolver.
        val slot = when (val pick = Anvils.target(player, args.string("item"), args.int("slot"), given) {
            setOfNotNull(world.resolve(it))
        }) {
            is AnvilTargets.Pick.One -> pick.slot
            is AnvilTargets.Pick.Choose -> throw ToolError("which item? pass slot: " +
                pick.options.joinToString { "${it.slot} (${AnvilTargets.label(it.slot, hand)}, ${it.id})" })
            AnvilTargets.Pick.None ->
                throw ToolError("nothing the player carries gains from their books and items")
        }
        // The plan comes from the player's own books and items; none fitting the target fails the
        // call.
        val planned = Anvils.plan(player, given, slot)
            ?: throw ToolError("nothing the player carries adds to that item")
        val plan = planned.plan
        if (plan.tooExpensive)
            throw ToolError("a step would cost ${Mechanics.TOO_EXPENSIVE} levels or more: too expensive for an anvil")
        val creative = player.gameMode == GameMode.CREATIVE
        // Creative players skip the level check and pay nothing.
        if (!creative && player.level < plan.total)
            throw ToolError("this takes ${plan.total} levels; the player has ${player.level}")
        val target = planned.target.item
        // A book result is rendered fresh; any other item is a clone with all its enchantments
        // replaced by the planned ones, skipping ids with no known enchantment.
        val result = if (plan.result.book) Anvils.render(Material.ENCHANTED_BOOK, plan.result)
        else target.clone().apply {
            // The meta first: setting it would drop enchantments set before.
            itemMeta = itemMeta?.also { (it as? Repairable)?.repairCost = plan.result.repairCost }
            enchantments.keys.toList().forEach(::removeEnchantment)
            plan.result.enchantments.forEach { (id, level) ->
                Anvils.enchantment(id)?.let { addUnsafeEnchantment(it, level) }
            }
        }
        // Every used source except index 0 loses one item: a stack of 3 becomes 2, a stack of 1
        // empties the slot.
        for (i in plan.used) if (i != 0) planned.sources[i].slot.let { s ->
            player.inventory.setItem(s, player.inventory.getItem(s)?.takeIf { it.amount > 1 }?.apply { amount -= 1 })
        }
        // The result replaces the target in its slot.
        player.inventory.setItem(slot, result)
        val levels = if (creative) 0 else plan.total
        player.level -= levels
        // Each use may chip the anvil, as the game's does.
        repeat(plan.steps.size) {
            // Each step independently has a 12% chance to chip the anvil: anvil, chipped, damaged,
            // then air. Once it is air later rolls do nothing.
            if (Math.random() < 0.12 && block.type in ANVILS) block.type = when (block.type) {
                Material.ANVIL -> Material.CHIPPED_ANVIL
                Material.CHIPPED_ANVIL -> Material.DAMAGED_ANVIL
                else -> Material.AIR
            }
        }
        val gained = plan.result.enchantments.entries.joinToString { "${it.key} ${it.value}" }
        task.report("the anvil made the ${target.type.key.key} carry $gained for $levels levels")
        ToolOutput(
            buildJsonObject {
                put("item", target.type.key.key)
                put("enchantments", buildJsonObject {
                    plan.result.enchantments.forEach { (id, level) -> put(id, level) }
                })
                put("levels", levels)
                put("steps", plan.steps.size)
            },
            context.lang.text("summary.anvil_done", "levels" to levels),
        )
    }

    private val grindstone = tool("grindstone", Kind.CRAFTING) { context, player, task, args ->
        station(context, player, "grindstone") { it == Material.GRINDSTONE }
        val inventory = player.inventory
        val hand = inventory.heldItemSlot
        val name = args.string("item")
        // A slot outside AnvilTargets.ALL is ignored; then no name or "hand" means the held slot,
        // and any other name means the first slot holding that item.
        val slot = args.int("slot")?.takeIf { it in AnvilTargets.ALL }
            ?: if (name == null || Names.normalize(name) == "hand") hand else {
                val id = context.features.automation.agents.world.resolve(name)
                    ?: throw ToolError("there is no item called $name")
                AnvilTargets.ALL.firstOrNull { inventory.getItem(it)?.type?.key?.key == id }
                    ?: throw ToolError("the player has no $name")
            }
        val item = inventory.getItem(slot)?.takeUnless { it.type.isAir }
            ?: throw ToolError("${AnvilTargets.label(slot, hand)} is empty")
        val book = item.type == Material.ENCHANTED_BOOK
        // An enchanted book keeps its enchantments as stored ones, other items as applied ones.
        val on = if (book) (item.itemMeta as? EnchantmentStorageMeta)?.storedEnchants.orEmpty() else item.enchantments
        // Curses stay on whatever goes through a grindstone.
        val (curses, taken) = on.entries.partition { it.key.key.key.endsWith("_curse") }
        // An item with only curses, or none, gains nothing here.
        if (taken.isEmpty()) throw ToolError("the ${item.type.key.key} has no enchantment a grindstone takes off")
        // A book without curses becomes a plain book, a book with curses becomes a new enchanted
        // book carrying only them, and other items keep their curses with the repair cost reset to
        // 0.
        val result = when {
            book && curses.isEmpty() -> ItemStack(Material.BOOK)
            book -> Anvils.render(Material.ENCHANTED_BOOK,
                Mechanics.AnvilPiece(curses.associate { Anvils.id(it.key) to it.value }, true, 0))
            else -> item.clone().apply {
                itemMeta = itemMeta?.also { (it as? Repairable)?.repairCost = 0 }
                taken.forEach { removeEnchantment(it.key) }
            }
        }
        inventory.setItem(slot, result)
        val removed = taken.joinToString { "${Anvils.id(it.key)} ${it.value}" }
        task.report("the grindstone took $removed off the ${item.type.key.key}")
        ToolOutput(
            buildJsonObject {
                put("item", item.type.key.key)
                put("removed", removed)
                if (curses.isNotEmpty()) put("kept_curses", curses.joinToString { Anvils.id(it.key) })
            },
            context.lang.text("summary.ground", "item" to item.type.key.key),
        )
    }

    // ---- construct ----

    private val construct = tool("construct", Kind.BUILDING) { context, player, task, args ->
        val automation = context.features.automation
        val config = context.features.config().building
        // Checked before any action, so even status fails while building is off.
        if (!config.enabled) throw ToolError("building is switched off on this server")
        // No action means start.
        when (val action = args.string("action")?.lowercase() ?: "start") {
            "start" -> {
                automation.agent(task).job?.takeIf(Jobs::active)
                    ?.let { throw ToolError("the build is under way: wait for it") }
                // The preview must be in the player's current world.
                val preview = Previews.of(player)?.takeIf { it.world == player.world }
                    ?: throw ToolError(
                        "the player has no build in preview here: show one with build first, then construct it"
                    )
                // The tier comes from the player's op status and their build permissions.
                val limits = config.tiers.of(player.isOp) { player.hasPermission(Permissions.build(it)) }
                if (limits.blocksPerSecond <= 0) throw ToolError("this player's build tier lets no agent build")
                // These limits later drive Constructing: how many blocks a second it places.
                task.limits = TaskLimits(limits.blocksPerSecond, limits.pauseDistance, limits.parkHours)
                val job = Constructing(task, player, preview, player.gameMode == GameMode.CREATIVE)
                // The site is the middle of the bounds in x and z at the lowest y: bounds from 0
                // 64 0 to 10 70 4 give 5 64 2.
                val (low, high) = preview.placement.bounds(preview.blueprint)
                Building.sites[task.id] = Agents.Site(Protocol.Position((low.first + high.first) / 2, low.second,
                    (low.third + high.third) / 2, Dimensions.id(preview.world), preview.world.name))
                automation.agent(task).job = job
                Jobs.add(job)
                // Reports the task's changed state, which now includes its limits.
                automation.changed(task)
                ToolOutput(
                    JsonObject(job.status() + ("note" to JsonPrimitive(
                        "end this wake; you wake with [job] building when it's done or short of items"
                    ))),
                    context.lang.text("summary.construct_started", "title" to preview.title),
                )
            }
            "status" -> {
                // Status only reads a building job of this task.
                val job = automation.agent(task).job as? Constructing
                    ?: throw ToolError("nothing is being built for this task")
                ToolOutput(job.status(),
                    context.lang.text("summary.construct_status", "placed" to job.placed, "blocks" to job.order.size))
            }
            else -> throw ToolError("action must be start or status, not $action")
        }
    }

    /** The build stage a block goes up in: liquids last, what hangs on others after the solid blocks. */
    private fun stage(state: String): Int {
        // Stages come from the block id of the state string.
        val id = Construction.kind(state)
        val type = Material.matchMaterial(id)
        return when {
            id == "water" || id == "lava" || id == "bubble_column" -> Construction.LIQUID
            // Unknown ids, non-solid blocks and decor all go up after the solid blocks.
            type == null || !type.isSolid || Construction.decor(state) -> Construction.ATTACHED
            else -> Construction.SOLID
        }
    }

    /**
     * A previewed build put up block by block, as many a second as the player's tier allows, stage by stage; in
     * survival each block's items are taken from the sources around. It stops and wakes the agent when an item
     * is short, and when it is done.
     */
    private class Constructing(
        override val task: Task,
        val player: Player,
        val preview: Previews.Preview,
        val creative: Boolean
    ) : Jobs.BlockJob {
        /**
         * Constructing holds no blocks for Jobs, so Jobs.busy checks see none of it.
         */
        override val blocks: Collection<Block> = emptyList()
        val blueprint = preview.blueprint
        val placement = preview.placement
        val states = preview.states
        /**
         * The placing order comes from Construction.order using the stage of each palette entry.
         */
        val order = Construction.order(blueprint, IntArray(states.size) { stage(states[it]) })

        /** What one block of each palette entry takes. */
        private val needs = states.indices.map { i ->
            Materials.estimate(IntArray(states.size).also { it[i] = 1 }, states)
        }

        /** The skins of the heads, by cell. */
        private val skins = blueprint.blockEntities.mapNotNull { e ->
            e.texture?.let(Construction::skin)?.let { Shell.pack(e.x, e.y, e.z) to it }
        }.toMap()

        /**
         * Index of the next cell in `order`; it advances for every cell, whatever happens to it.
         */
        private var next = 0
        var placed = 0
        /**
         * Cells that already held the right block.
         */
        private var there = 0
        /**
         * Cells left because another solid block stands there or the player may not build there.
         */
        private var blocked = 0
        /**
         * Cells skipped in survival because their items can't be obtained.
         */
        private var unobtainable = 0

        fun status(): JsonObject = buildJsonObject {
            put("title", preview.title)
            put("blocks", order.size)
            put("placed", placed)
            put("already_there", there)
            // Counts cells not yet reached, not blocks still to place.
            put("left", order.size - next)
            put("per_second", task.limits?.blocksPerSecond ?: 1)
            if (blocked > 0) put("in_the_way", blocked)
            if (unobtainable > 0) put("unobtainable_skipped", unobtainable)
            if (creative) put("creative", "nothing is taken")
        }

        override fun check() {
            val automation = Jobs.automation
            // Nothing goes up while the player is away from the site.
            if (!present(player) ||
                automation.agents.agents(player.uniqueId).firstOrNull { it.task == task }?.paused != false
            ) return
            val world = preview.world
            // In creative there are no sources, so nothing is checked or taken.
            val sources = if (creative) null else Sources.around(player, automation.settings().radius, task.scope)
            // Only blocks actually placed use up the budget, so a long run of cells already there
            // is walked in one check.
            var budget = task.limits?.blocksPerSecond ?: 1
            while (budget > 0 && next < order.size) {
                val packed = order[next]
                val (x, y, z) = Triple(Shell.x(packed), Shell.y(packed), Shell.z(packed))
                val index = blueprint.at(x, y, z)
                val (wx, wy, wz) = placement.world(blueprint, x, y, z)
                val block = world.getBlockAt(wx, wy, wz)
                // The material comes from the state's block id; when it is unknown the cell counts
                // as already there.
                val type = Material.matchMaterial(Blueprint.block(states[index]))
                val need = needs[index]
                when {
                    type == null || block.type == type -> there++
                    // A solid block of another kind stays: the agent doesn't dig.
                    block.type.isSolid || !Claims.mayBuild(player, block.location) -> blocked++
                    !creative && need.unobtainable.isNotEmpty() -> unobtainable++
                    else -> {
                        // lacks takes the items when all are there, and names the first one short
                        // otherwise.
                        val short = sources?.let { lacks(it, need) }
                        // Stopping leaves the block unplaced; a new construct call starts a new
                        // job, which counts blocks already placed as there.
                        if (short != null) return stop("it lacks $short for the ${type.key.key} at $wx $wy $wz")
                        // The full block state is applied when the server can parse it, else just
                        // the material; both skip physics updates.
                        runCatching { Bukkit.createBlockData(states[index]) }.getOrNull()
                            ?.let { block.setBlockData(it, false) } ?: block.setType(type, false)
                        skins[packed]?.let { Decorations.skin(block, it) }
                        placed++
                        budget--
                    }
                }
                // Advances for placed, present, blocked and skipped cells alike.
                next++
            }
            // Cells remain, so the job waits for the next check.
            if (next < order.size) return
            Jobs.remove(this)
            // Frames, paintings and stands take their item too; one that can't go up gives it back.
            for (entity in blueprint.entities) {
                // Each entity takes one item of its id; in survival an entity whose item is
                // lacking is skipped.
                if (sources?.let {
                    lacks(it, Materials.Estimate(mapOf(entity.id to 1), emptyMap(), false, emptyMap(), emptyMap()))
                } != null) continue
                val (ex, ey, ez) = Construction.hangs(entity, blueprint, placement)
                val result = Decorations.place(player, world.getBlockAt(ex, ey, ez), entity, blueprint, placement)
                // An entity that didn't go up returns its item to the player; in creative nothing
                // was taken, so nothing is given.
                if (result != Decorations.Result.PLACED && sources != null)
                    Material.matchMaterial(entity.id)?.let { give(player, listOf(ItemStack(it))) }
            }
            // The site and the preview are cleared only when the build ends.
            Building.sites.remove(task.id)
            Previews.clear(player)
            val report = "building done: ${preview.title}, $placed blocks placed, $there already there" +
                (if (blocked > 0) ", $blocked left as they were (another block stands there, or it's claimed)"
                else "") +
                (if (unobtainable > 0) ", $unobtainable no survival player gets skipped" else "")
            task.report(report)
            automation.post(task, "[job] $report")
        }

        /** What of [need] the sources lack, or null when all is taken from them. */
        private fun lacks(sources: Sources, need: Materials.Estimate): String? {
            val holds = Jobs.automation.reservations
            // The water bucket only needs to be there; it is not taken.
            if (need.water && sources.count { it.type == Material.WATER_BUCKET } == 0) return "a water bucket"
            // Every item is checked against free amounts before any is taken, so a short block
            // takes nothing.
            need.items.entries.firstOrNull { (id, n) ->
                sources.free({ Crafting.key(it) == id }, id, holds, task.id) < n
            }?.let { return "${it.value} × ${it.key}" }
            for ((id, n) in need.items) {
                val match = { stack: ItemStack -> Crafting.key(stack) == id }
                sources.reserve(match, id, n, holds, task.id)
                sources.takeReserved(match, id, n, holds, task.id)
            }
            return null
        }

        /**
         * Removes the job and tells the agent how far it got and what to do next.
         */
        private fun stop(why: String) {
            Jobs.remove(this)
            Jobs.automation.post(task,
                "[job] building stopped: $why; $placed of ${order.size} placed so far. Bring it (or swap the block) and call construct again")
        }

        /**
         * Cancelling also removes the build site, which stop leaves in place.
         */
        override fun cancel() {
            Jobs.remove(this)
            Building.sites.remove(task.id)
        }
    }

    val all: List<ClientTool<ToolContext>> = listOf(chests, smelt, anvil, grindstone, construct)
}
