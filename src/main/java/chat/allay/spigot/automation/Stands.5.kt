package chat.allay.spigot.automation

import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Booking
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.spigot.tools.Marks
import chat.allay.spigot.tools.ToolContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/** Brewing-stand jobs: matches what the stands hold against the requested chains, reserves and
 *  loads ingredients, bottles and fuel, and starts the job. */
object Stands {
    private val water = potion(Brewing.WATER)

    /** One load of bottles for a stand: a request's chain from [step] on. */
    private class Work(
        val potion: Int,
        val step: Int,
        val bottles: Int,
        val standing: Boolean = false,
        val extra: Int = 0,
    )

    private fun start(context: ToolContext, player: Player, task: Task, args: JsonObject, filled: Int, dropped: Int): ToolOutput {
        val automation = context.features.automation
        val settings = automation.settings()
        val holds = automation.reservations
        val running = automation.agent(task).job
        // Only one active job per task.
        if (running != null && Jobs.active(running)) throw ToolError("this task already runs a job; one per task")
        val requests = requests(player, args)
        val chains = requests.map { it.first }
        val to = Jobs.target(player, args["to"], Kind.BREWING, context.features.settings,
            args.bool("remember") == true)

        // only water bottles asked for: they fill without a stand
        if (chains.all { it.isEmpty() }) {
            // A request without a bottle count fills 3.
            val bottles = requests.sumOf { it.third ?: 3 }
            return water(context, player, task, bottles, to)
        }
        // A mix of plain water bottles and potions is refused, because water bottles are filled
        // without a stand.
        if (chains.any { it.isEmpty() })
            throw ToolError("water bottles fill without a stand: start them alone, then the potions")

        // An explicit "stands" list wins, then the picked blocks, then any stand in range. Only
        // brewing stands are kept, nearest first.
        val stands = Blocks.list(player, args["stands"], settings.radius)
            .ifEmpty { automation.picking.picked(player, task) }
            .ifEmpty { Blocks.near(player.location, settings.radius) { it.type == Material.BREWING_STAND } }
            .filter { it.type == Material.BREWING_STAND }.sortedBy { it.location.distance(player.location) }
        // stands that are blocked or hold a potion no chain continues are skipped; only none left fails
        val skipped = mutableListOf<String>()
        val fitting = stands.mapNotNull { block ->
            val (bottle, count) = held(block) ?: (null to 0)
            val reason = blocked(player, block, settings.radius, settings.lineOfSight)
                ?: (if (bottle != null && chains.none { fit(bottle, it) != null }) mismatch(bottle, count, chains) else null)
            if (reason == null) Triple(block, bottle, count)
            else { skipped.add("${block.x} ${block.y} ${block.z}: $reason"); null }
        }
        if (fitting.isEmpty()) throw ToolError(
            if (skipped.isEmpty()) "no brewing stand within ${settings.radius} blocks of the player"
            else "no stand near the player fits: " + skipped.take(6).joinToString("; "))
        val sources = Sources.around(player, settings.radius, task.scope)
        val standing = fitting.filter { it.third > 0 }
        val empty = fitting.filter { it.third == 0 }.map { it.first }

        val fresh = args.bool("fresh") == true
        val claimed = mutableMapOf<String, Int>()
        // per request: the unused stands whose contents fit its chain, then the count: the
        // request's "bottles", or what those stands and the own bottles hold, else 3
        val firsts = mutableListOf<Pair<Block, Work>>()
        val waiting = mutableListOf<Work>()
        val used = mutableSetOf<Block>()
        requests.forEachIndexed { index, (chain, _, wanted) ->
            val held2 = standing.filter { it.first !in used }
                .mapNotNull { (block, bottle, count) ->
                    fit(bottle, chain)?.let { block to Brewing.Held(it, count) }
                }
            // Without a "bottles" count, the total is the intermediate bottles in matching stands
            // plus the player's own for this chain, or 3 when that is zero. The result is clamped
            // to 1..64.
            val want = (wanted ?: ((held2.filter { it.second.step > 0 }.sumOf { it.second.bottles } +
                    own(fresh, chain, sources, holds, task, claimed).values.sum()).takeIf { it > 0 } ?: 3)).coerceIn(1, 64)
            val keeps = Brewing.standing(held2.map { it.second }, want) { step, _ ->
                val from = chain[step].from
                // Earlier requests' claims are subtracted, so two requests never plan on the same
                // intermediate bottles.
                sources.free(potion(from), key(from), holds, task.id) - (claimed[key(from)] ?: 0)
            }
            var kept = 0
            keeps.forEach { (slot, extra) ->
                val (block, held3) = held2[slot]
                used.add(block)
                // A standing load counts the bottles already in the stand plus the extra ones
                // brought in.
                firsts.add(block to Work(index, held3.step, held3.bottles + extra, true, extra))
                kept += held3.bottles + extra
            }
            Brewing.fill((want - kept).coerceAtLeast(0), Int.MAX_VALUE, own(fresh, chain, sources, holds, task, claimed))
                .forEach { fill ->
                    if (fill.step > 0) claimed.merge(key(chain[fill.step].from), fill.bottles, Int::plus)
                    waiting.add(Work(index, fill.step, fill.bottles))
                }
        }
        // Every request is already covered by what the stands hold.
        if (firsts.isEmpty() && waiting.isEmpty())
            throw ToolError("nothing to brew: the stands already hold these potions; collect them first")
        // empty stands take the first waiting works; the rest brews in rounds behind the stands
        val queue = ArrayDeque(waiting)
        // Each empty stand takes one waiting work, in request order. Whatever is left brews in
        // later rounds.
        empty.forEach { block -> queue.removeFirstOrNull()?.let { firsts.add(block to it) } }
        val rounds = Brewing.rounds(queue.toList(), firsts.size)
        // Stands beyond the number of rounds get no further loads.
        val plans = firsts.mapIndexed { i, (block, first) -> Triple(block, first, ArrayDeque(rounds.getOrElse(i) { emptyList() })) }

        // the full need: ingredients and bottles for every round, fuel from how many steps run
        val ingredients = mutableMapOf<Brewing.Bottle, Int>()
        val reagents = mutableMapOf<String, Int>()
        var powderNeed = 0
        val powderPer = plans.map { (block, first, rest) ->
            (listOf(first) + rest).forEach { load ->
                (if (load.standing) load.extra else load.bottles).takeIf { it > 0 }?.let { count ->
                    ingredients.merge(chains[load.potion][load.step].from, count, Int::plus)
                }
                // Each remaining step takes one reagent per load, however many bottles the stand
                // holds.
                chains[load.potion].drop(load.step).forEach { reagents.merge(it.reagent, 1, Int::plus) }
            }
            val brews = (listOf(first) + rest).sumOf { chains[it.potion].size - it.step }
            // Fuel is counted per brewing step, not per bottle. With 45 steps and 5 fuel already
            // in the stand, 40 steps remain, so (40 + 19) / 20 = 2 powder.
            val fuel = fuel(stand(block)!!)
            // one blaze powder fuels 20 brews
            (if (brews <= fuel) 0 else (brews - fuel + 19) / 20).also { powderNeed += it }
        }
        val short = mutableMapOf<String, Int>()
        ingredients.forEach { (bottle, amount) ->
            val missing = amount - sources.free(potion(bottle), key(bottle), holds, task.id)
            if (missing > 0) short[key(bottle)] = missing
        }
        reagents.forEach { (id, amount) ->
            val material = Material.matchMaterial(id) ?: return@forEach
            val missing = amount - sources.free(plain(material), id, holds, task.id)
            if (missing > 0) short[id] = missing
        }
        // fuel: blaze powder beyond what the recipes use, then rods at two powder each
        val powderHave = (sources.free(plain(Material.BLAZE_POWDER), "blaze_powder", holds, task.id) - (reagents["blaze_powder"] ?: 0))
            .coerceAtLeast(0)
        // Round up to whole rods at two powder each: needing 5 powder with 2 spare gives (3 + 1) /
        // 2 = 2 rods. Spare powder is what remains after the recipes' own blaze powder.
        val rods = if (powderNeed > powderHave) (powderNeed - powderHave + 1) / 2 else 0
        if (rods > 0) {
            val haveRods = sources.free(plain(Material.BLAZE_ROD), "blaze_rod", holds, task.id)
            // The shortage is counted in powder, not rods: 3 powder short with 1 rod at hand is
            // reported as 1 blaze_powder missing.
            if (rods > haveRods) short.merge("blaze_powder", powderNeed - powderHave - haveRods * 2, Int::plus)
        }

        // missing water bottles can be filled from glass bottles at water near the player
        var fillable = 0
        val missingWater = short["water_bottle"]
        val waterPlace = missingWater?.let { needed ->
            val near = Water.near(player)
            val glass = sources.free(plain(Material.GLASS_BOTTLE), "glass_bottle", holds, task.id)
            // Filling happens at most once per call chain: the retry passes a positive filled, so
            // the retried call fills nothing more and cannot recurse again.
            fillable = if (near != null && filled <= 0) minOf(needed, near.first, glass) else 0
            // Glass bottles are filled right away only when water bottles are the sole shortage
            // and all of them can be filled. Otherwise the fill waits until the rest is here.
            if (fillable == needed && short.size == 1) {
                val (made, fell) = fill(player, sources, needed, holds, task)
                // The retry reruns the whole plan, because the filled bottles change what the
                // sources hold.
                if (made > 0) return start(context, player, task, args, made, fell)
            }
            if (fillable == needed) short.remove("water_bottle") else short["water_bottle"] = needed - fillable
            when {
                fillable == needed -> null
                dropped > 0 -> "$dropped filled water bottles fell at the player's feet: the inventory is full; they pick them up or make room"
                near == null -> "no water source or filled cauldron within 8 blocks to fill glass bottles at; the player has $glass glass bottles"
                glass < needed -> "${needed - glass} glass bottles short to fill at the water near"
                else -> "the cauldrons near hold only ${near.first} levels of water"
            }
        }
        if (short.isNotEmpty()) {
            return ToolOutput(buildJsonObject {
                put("started", false)
                put("missing", buildJsonObject { short.forEach { (what, amount) -> put(what, amount) } })
                if (filled > 0) put("filled_water_bottles", filled)
                waterPlace?.let { put("water", it) }
                if (fillable > 0) put("fills_water_bottles",
                    "$fillable water bottles fill from the player's glass bottles at the water near once the rest is here")
                put("note", "tell the player what's missing and where it comes from; nothing else was taken")
            },
                context.lang.text("summary.brewing_missing", "count" to short.size), true)
        }

        // reserve everything, then take the fuel
        val booking = Booking(holds, task.id)
        val reserved = mutableListOf<ItemStack>()
        ingredients.forEach { (bottle, amount) ->
            reserve(sources, holds, task, player, reserved, booking, potion(bottle), key(bottle), amount)
        }
        reagents.forEach { (id, amount) ->
            reserve(sources, holds, task, player, reserved, booking, plain(Material.matchMaterial(id)!!), id, amount)
        }
        reserve(sources, holds, task, player, reserved, booking, plain(Material.BLAZE_POWDER), "blaze_powder",
            minOf(powderNeed, powderHave))
        reserve(sources, holds, task, player, reserved, booking, plain(Material.BLAZE_ROD), "blaze_rod", rods)
        // Fuel is taken out before any bottle is moved. A change since reserving hands back
        // everything reserved so far.
        val rodTaken = sources.takeReserved(plain(Material.BLAZE_ROD), "blaze_rod", rods, holds, task.id)
        reserved.addAll(rodTaken.first)
        if (rodTaken.second != null) fail(player, reserved, booking, "the blaze rods changed meanwhile")
        val powderTaken = sources.takeReserved(plain(Material.BLAZE_POWDER), "blaze_powder", minOf(powderNeed, powderHave), holds, task.id)
        reserved.addAll(powderTaken.first)
        if (powderTaken.second != null) fail(player, reserved, booking, "the blaze powder changed meanwhile")

        // first-round bottles go into the stands' free slots, the fuel tops up the stands
        val bottlesInHand = plans.map { (_, first, _) ->
            val amount = if (first.standing) first.extra else first.bottles
            if (amount == 0) emptyList()
            else {
                val bottle = chains[first.potion][first.step].from
                // Bottles are taken only for the amount not already standing in the stand.
                val (taken, moved) = sources.takeReserved(potion(bottle), key(bottle), amount, holds, task.id)
                reserved.addAll(taken)
                if (moved != null) fail(player, reserved, booking, "the ${key(bottle)} changed meanwhile")
                // the stand wants single bottles in its slots: split the stacks
                taken.flatMap { stack -> (1..stack.amount).map { stack.clone().apply { this.amount = 1 } } }
            }
        }
        // Taken rods count as two powder each and reach the stands as blaze powder.
        var powderLeft = powderTaken.first.sumOf { it.amount } + rodTaken.first.sumOf { it.amount * 2 }
        val loads = mutableListOf<Load>()
        plans.forEachIndexed { i, (block, first, rest) ->
            val inventory = stand(block)!!.inventory
            val slots = (0..2).filter { inventory.getItem(it) == null }
            bottlesInHand[i].zip(slots).forEach { (bottle, slot) -> inventory.setItem(slot, bottle) }
            // No stand gets more than its own computed need. What is left after all stands is
            // returned to the player.
            val move = minOf(powderLeft, powderPer[i])
            if (move > 0) {
                val fuel = inventory.fuel
                val have = if (fuel != null && fuel.type == Material.BLAZE_POWDER) fuel.amount else 0
                inventory.fuel = ItemStack(Material.BLAZE_POWDER, have + move)
                powderLeft -= move
            }
            loads.add(Load(block, first, rest))
        }
        // leftover fuel goes back to the player
        if (powderLeft > 0) player.give(listOf(ItemStack(Material.BLAZE_POWDER, powderLeft)))

        val job = Job(task, player, chains, loads, sources, to)
        // The stands loaded now are marked as synced with the job.
        job.synced.addAll(loads.map { it.block })
        plans.forEach { (_, first, rest) ->
            (listOf(first) + rest).forEach { load ->
                val final = chains[load.potion].last().to
                job.made.merge("${final.item} ${final.potion}", load.bottles, Int::plus)
            }
        }
        // the first round's stands each take their first load now
        loads.forEach { if (!job.feed(it)) return ToolOutput(buildJsonObject { put("started", false) }, "") }

        automation.agent(task).job = job
        Jobs.add(job)
        Marks.show(context.plugin, player, loads.map {
            Marks.Mark(it.block, null, Jobs.automation.itemName(player, chains[it.work.potion].last().to.potion), Marks.Hue.PURPLE)
        }, context.features.config().tools.marksSeconds)

        return ToolOutput(buildJsonObject {
            put("started", true)
            put("stands", buildJsonArray {
                loads.forEach { load ->
                    add(buildJsonObject {
                        put("x", load.block.x); put("y", load.block.y); put("z", load.block.z)
                        put("potion", chains[load.work.potion].last().to.potion)
                        // The step is shown 1-based; steps_left includes the step about to brew.
                        put("from_step", load.step + 1); put("steps_left", chains[load.work.potion].size - load.step)
                        put("bottles", load.work.bottles)
                        if (load.rest.isNotEmpty()) put("rounds", load.rest.size + 1)
                    })
                }
            })
            put("potions", buildJsonObject { job.made.forEach { (what, amount) -> put(what, amount) } })
            // bottles of intermediate potions taken in, by kind
            val carried = plans.flatMap { (_, first, rest) -> listOf(first) + rest }
                .filter { it.step > 0 && (if (it.standing) it.extra else it.bottles) > 0 }
                .groupBy { chains[it.potion][it.step].from }
            if (carried.isNotEmpty()) put("from_player", buildJsonArray {
                // Amounts follow the same rule as the reservation: extra bottles for standing
                // loads, all bottles otherwise.
                carried.forEach { (bottle, works) -> add("${works.sumOf { if (it.standing) it.extra else it.bottles }} × ${bottle.item} ${bottle.potion}") }
            })
            if (skipped.isNotEmpty()) put("skipped_stands", buildJsonArray { skipped.take(6).forEach { add(it) } })
            if (filled > 0) put("filled_water_bottles", filled)
            if (to != null) put("output", Jobs.describe(to))
            put("note", "each step brews 20 seconds; wait now, you wake when it's all done" +
                (if (loads.any { it.rest.isNotEmpty() }) ". More than the stands hold brews in rounds: each round's potions go to " +
                    (if (to != null) "the output" else "the inventory") + " before the next goes in" else "") +
                (if (to != null) ". At the end everything goes to the output, so there's no collect to do" else ""))
        }, context.lang.text("summary.brewing_started", "count" to loads.size))
    }
}
