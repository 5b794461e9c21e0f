/*
 * Runs the "brew" tool for the brewing stands near a player, with four actions. Scan reports which
 * stands fit a requested potion chain, start loads the stands and launches a job, status shows the
 * running job, and collect empties the stands. Start turns each request into a chain of brews,
 * keeps stands whose bottles already fit, queues surplus work as later rounds, and totals the
 * ingredients, reagents and fuel. It reserves all of them through a Booking before it takes
 * anything. The private Job then follows each Load: brewed and check watch the stand, advance
 * feeds the next reagent or loads the next round through next, and finished delivers once every
 * load is done. snapshot and restore write and read the same JSON layout, so the two must change
 * together.
 */
package chat.allay.spigot.automation

import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Reservations
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Booking
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import chat.allay.spigot.tools.BrewingRecipes
import chat.allay.spigot.tools.Marks
import chat.allay.spigot.tools.ToolContext
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.BrewingStand
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.PotionMeta

/**
 * Brewing with the stands near the player: reads bottles in stands, matches what they hold against the
 * requested chains, reserves and loads ingredients, bottles and fuel, runs the job, and saves and restores it.
 */
object Stands {
    /**
     * Written under "type" in Job.snapshot, so a saved job can be told apart as a brewing job.
     */
    const val TYPE = "brew"

    /**
     * The number of brews one blaze powder gives a stand. fuel() values held powder with it, and
     * start rounds the powder need up with it: 45 brews on fuel 5 need (40 + 19) / 20 = 2 powder.
     */
    private const val BREWS_PER_POWDER = 20

    /**
     * Cap on bottles per request and on water-only fills; coerceIn clamps a request of 0 to 1 and
     * a request of 100 to 64.
     */
    private const val MAX_BOTTLES = 64

    /** Matches water bottles. */
    private val water: (ItemStack) -> Boolean = potion(Brewing.WATER)

    /** One load of bottles for a stand: a request's chain from [step] on. */
    private class Work(
        val potion: Int,
        val step: Int,
        val bottles: Int,
        val standing: Boolean = false,
        val extra: Int = 0,
    )

    /** A stand's part of the job: the [work] it brews now, at [step], and the rounds still to come. */
    private class Load(val block: Block, var work: Work, val rest: ArrayDeque<Work>) {
        // Index of the brew this stand runs now, within the chain of work.potion. advance moves it
        // forward. It equals the chain size once the work's chain is finished, which done() relies
        // on.
        var step = work.step
        // How many Work loads this stand has taken so far. next() raises it for each round, and
        // snapshot and restore carry it over.
        var rounds = 1
    }

    /**
     * The "brew" tool: scans the nearby stands, starts a brewing job, reports
     * the running job, or collects the potions from the stands.
     */
    val tool = object : ClientTool<ToolContext> {
        override val name = "brew"

        // Requires a player and a task and runs automation.require for brewing before any action,
        // scan included. It then dispatches on the lowercased action. A missing action also lands
        // in the else branch and is reported as "not null".
        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val player = context.requirePlayer()
            val task = context.requireTask()
            val automation = context.features.automation
            val settings = automation.settings()
            val lang = context.lang

            automation.require(player, task, Kind.BREWING)
            return when (val action = args.string("action")?.lowercase()) {
                "scan" -> {
                    // The potion is optional for a scan. Without it, every usable stand glows
                    // green and no steps are listed. With it, a target the stands can't reach
                    // throws before any stand is looked at.
                    val what = args.string("potion")
                    val chain = if (what != null) {
                        val (brews, target) = BrewingRecipes.target(player.server, what, args.string("form"))
                        Brewing.chain(brews, target)
                            ?: throw ToolError("the brewing stand can't make ${target.item} of ${target.potion}")
                    } else null
                    val marks = ArrayList<Marks.Mark>()
                    val stands = buildJsonArray {
                        // Each block of brewing-stand type within the radius is checked. Blocks
                        // whose state isn't a BrewingStand are skipped through stand().
                        for (block in Blocks.near(player.location, settings.radius) { it.type == Material.BREWING_STAND }) {
                            val stand = stand(block) ?: continue
                            val blocked = blocked(player, block, settings.radius, settings.lineOfSight)
                            // A stand with mixed or non-plain bottles gives null from held. It is
                            // then treated as holding no kind, but blocked() already reports it
                            // for that same reason, so it still glows red.
                            val (kind, amount) = held(block) ?: (null to 0)
                            val at = chain?.let { fit(kind, it) }
                            // Green needs two things: the stand is not blocked, and either no
                            // potion was asked or the stand's bottles enter the chain at some
                            // step. Any other stand is marked red.
                            marks.add(Marks.Mark(block, hue = if (blocked == null && (chain == null || at != null)) Marks.Hue.GREEN else Marks.Hue.RED))
                            add(buildJsonObject {
                                put("x", block.x); put("y", block.y); put("z", block.z)
                                putJsonArray("bottles") {
                                    // Lists every bottle slot: a potion as "item potion", any
                                    // other item by its key, and a free slot as "empty".
                                    for (held in bottles(block)) add(bottle(held)?.let { "${it.item} ${it.potion}" } ?: held?.type?.key?.key ?: "empty")
                                }
                                put("fuel", fuel(stand))
                                // Blocked reasons that start with "busy" go under "busy" and the
                                // rest under "unsuitable". When the stand is usable but doesn't
                                // fit, kind can't be null, because fit returns 0 for a null kind.
                                // starts_at_step is 1-based.
                                if (blocked != null) put(if (blocked.startsWith("busy")) "busy" else "unsuitable", blocked)
                                else if (chain != null && at == null) put("unsuitable", mismatch(kind!!, amount, listOf(chain)))
                                else at?.let { put("starts_at_step", it + 1) }
                            })
                        }
                    }
                    // Marks are shown only when some stand was found, and they last for the
                    // configured number of seconds.
                    if (marks.isNotEmpty()) Marks.show(context.plugin, player, marks, context.features.config().tools.marksSeconds)
                    // The stock counts below come from the player's sources within the radius and
                    // the task's scope. Reservations are not taken off here, unlike in start.
                    val sources = Sources.around(player, settings.radius, task.scope)
                    ToolOutput(
                        buildJsonObject {
                            put("stands", stands)
                            put("note", "green glow: usable; red: busy or not fit; the player sees it")
                            if (stands.isEmpty()) unreached(player, settings.radius, "brewing stands") { it.type == Material.BREWING_STAND }
                            put("at_hand", buildJsonObject {
                                put("water_bottles", sources.count(water))
                                put("glass_bottles", sources.count(plain(Material.GLASS_BOTTLE)))
                                put("blaze_powder", sources.count(plain(Material.BLAZE_POWDER)))
                                put("blaze_rod", sources.count(plain(Material.BLAZE_ROD)))
                                // Also counts each distinct reagent of the chain. A reagent id
                                // that is no Material is left out.
                                chain?.map { it.reagent }?.distinct()?.forEach { id ->
                                    val item = Material.matchMaterial(id) ?: return@forEach
                                    put(id, sources.count(plain(item)))
                                }
                            })
                            put("water_near", Water.near(player) != null)
                            if (chain != null) put("steps", buildJsonArray {
                                for (brew in chain) add("${brew.from.potion} + ${brew.reagent} → ${brew.to.item} ${brew.to.potion}")
                            })
                            // Adds the player's saved output choice for brewing when one is
                            // stored.
                            Jobs.saved(player, Kind.BREWING, context.features.settings)?.let { put("player_output", it) }
                        },
                        lang.text("summary.stands", "count" to stands.size),
                    )
                }

                "start" -> start(context, player, task, args)

                "status" -> {
                    // Status reads only a job of this file's Job type. No job, or a job of another
                    // kind, gives the error.
                    val job = automation.agent(task).job as? Job
                        ?: throw ToolError("no brewing running for this task")
                    ToolOutput(
                        buildJsonObject {
                            putJsonArray("stands") {
                                for (load in job.loads) add(buildJsonObject {
                                    put("x", load.block.x); put("y", load.block.y); put("z", load.block.z)
                                    // The last brew of the load's current chain names the final
                                    // product. "form" is written only for items other than a plain
                                    // potion, such as splash forms.
                                    job.chain(load).last().to.let { made ->
                                        put("potion", made.potion)
                                        if (made.item != "potion") put("form", made.item)
                                    }
                                    put("bottles", load.work.bottles)
                                    // The 1-based step is capped at the chain length, because step
                                    // equals the length once done. A finished 3-step chain shows
                                    // 3, not 4.
                                    put("step", minOf(load.step + 1, job.chain(load).size))
                                    put("steps", job.chain(load).size)
                                    // The number of Work rounds still queued behind the current
                                    // one.
                                    put("rounds_left", load.rest.size)
                                    put("done", job.done(load))
                                })
                            }
                            put("delivered", job.delivered)
                        },
                        lang.text("summary.brewing_status"),
                    )
                }

                "collect" -> {
                    // A missing or unreadable "to" stops collect before anything moves. "remember"
                    // is passed on to Jobs.target.
                    val to = Jobs.target(player, args["to"], Kind.BREWING, context.features.settings, args.bool("remember") == true)
                        ?: throw ToolError("to is required: \"inventory\", \"auto\", or chests; ask the player")
                    val job = automation.agent(task).job as? Job
                    // Explicit stands win. Without them the current job's stands are used, and
                    // with neither the call fails.
                    val targets = Blocks.list(player, args["stands"], settings.radius)
                        .ifEmpty { job?.blocks?.toList().orEmpty() }
                    if (targets.isEmpty()) throw ToolError("which stands? pass stands")
                    // Collecting is refused while this task's job is active, so a stand is never
                    // emptied mid-brew by its own task.
                    if (job != null && Jobs.active(job)) throw ToolError("still brewing; wait for the job to end")
                    if (!present(player)) throw ToolError("the player is dead or away; collect once they're back")
                    // Every target is checked before any is emptied, so one unusable or busy stand
                    // stops the whole collect.
                    for (block in targets) {
                        (Blocks.unusable(player, block, settings.radius, settings.lineOfSight)
                            ?: Blocks.Unfit.BUSY.takeIf { Jobs.busy(block, task) })?.let {
                            throw ToolError("the stand at ${block.x} ${block.y} ${block.z} can't be used: ${it.model}")
                        }
                    }
                    // take empties only the bottle slots; the ingredient and fuel slots stay as
                    // they are.
                    val items = take(targets)
                    Jobs.deliver(player, items, to)
                    // The report is written only when something was actually collected.
                    if (items.isNotEmpty()) task.report("collected ${Jobs.counts(items)} from the stands to ${Jobs.describe(to)}")
                    ToolOutput(
                        buildJsonObject { put("collected", items.sumOf { it.amount }) },
                        lang.text("summary.collected", "count" to items.sumOf { it.amount }),
                    )
                }

                else -> throw ToolError("action must be scan, start, status, or collect, not $action")
            }
        }
    }

    /**
     * null when the block no longer holds a brewing stand, for example after the block was broken
     * or replaced.
     */
    private fun stand(block: Block) = block.state as? BrewingStand

    /** What kind of bottle an item is. null for an empty slot, a non-potion, a bottle with custom effects, or one without a base type. */
    fun bottle(item: ItemStack?): Brewing.Bottle? {
        // Air and missing items count as no bottle. Other items without PotionMeta are also
        // rejected on the next line.
        if (item == null || item.type.isAir) return null
        val meta = item.itemMeta as? PotionMeta ?: return null
        // Bottles with custom effects are never treated as a recipe bottle, even when their base
        // type matches.
        if (meta.hasCustomEffects()) return null
        // The form is the item's key, such as potion or splash_potion, so the same drink in
        // different forms gives different bottles.
        val form = item.type.key.key
        val potion = meta.basePotionType?.key?.key ?: return null
        return Brewing.Bottle(form, potion)
    }

    /**
     * Callers must pass a brewing stand, or the !! throws. The list always has Brewing.SLOTS
     * entries, with null for free slots.
     */
    private fun bottles(block: Block) = (0 until Brewing.SLOTS).map { stand(block)!!.inventory.getItem(it) }

    /** Matches items of the given type that [Sources] counts as plain. */
    private fun plain(type: Material) = { item: ItemStack -> item.type == type && Sources.plain(item) }

    /** A bottle of the given kind: right drink, nothing else on it. */
    private fun potion(kind: Brewing.Bottle) = { item: ItemStack ->
        bottle(item) == kind && fresh(item)
    }

    /** A bottle that is similar to a new one of the same item and base potion type. */
    private fun fresh(item: ItemStack): Boolean {
        // Only items with PotionMeta and a base type can be fresh; anything else is not.
        val type = (item.itemMeta as? PotionMeta)?.basePotionType ?: return false
        // Builds a new stack of the same material whose only data is the base potion type.
        // isSimilar ignores the amount, so any other meta on the item, such as a name, lore or
        // extra effects, makes it not fresh.
        val stack = ItemStack(item.type).apply {
            itemMeta = (itemMeta as PotionMeta).apply { basePotionType = type }
        }
        return item.isSimilar(stack)
    }

    /**
     * The string under which bottles are reserved and reported as missing. Water has its own key,
     * which start looks up in the shortage map.
     */
    private fun key(kind: Brewing.Bottle) =
        if (kind == Brewing.WATER) "water_bottle" else "${kind.item}:${kind.potion}"

    /**
     * Serializes a Work for snapshot. The field names must match the reader below.
     */
    private fun work(work: Work) = buildJsonObject {
        put("potion", work.potion)
        put("step", work.step)
        put("bottles", work.bottles)
        put("standing", work.standing)
        put("extra", work.extra)
    }

    /**
     * Reads a Work back. A missing field falls back to 0 or false instead of failing the restore.
     */
    private fun work(json: JsonObject) = Work(
        potion = json.int("potion") ?: 0,
        step = json.int("step") ?: 0,
        bottles = json.int("bottles") ?: 0,
        standing = json.bool("standing") == true,
        extra = json.int("extra") ?: 0,
    )

    /**
     * Reads the "item:potion" text written by snapshot, splitting at the first colon. Text without
     * a colon gives the same whole text for both parts.
     */
    private fun bottleOf(text: String) = Brewing.Bottle(text.substringBefore(':'), text.substringAfter(':'))

    /** Rebuilds a brewing job from its saved form and registers it. null when any part is missing or no longer valid. */
    fun restore(task: Task, player: Player, saved: JsonObject): Jobs.Lasting? {
        // The return null inside these inline map lambdas returns from restore itself. So one brew
        // missing from, reagent or to drops the whole saved job, not just that chain.
        val chains = (saved["chains"] as? JsonArray ?: emptyList<JsonElement>()).map { chain ->
            (chain as? JsonArray ?: emptyList())
                .mapNotNull { it as? JsonObject }
                .map {
                    Brewing.Brew(
                        bottleOf(it.string("from") ?: return null),
                        it.string("reagent") ?: return null,
                        bottleOf(it.string("to") ?: return null)
                    )
                }
        }
        // Every chain needs at least one brew, so saved water-only work is never restored.
        if (chains.isEmpty() || chains.any { it.isEmpty() }) return null
        // Each load's block must still be a brewing stand at the saved place, or restore gives
        // null.
        val loads = (saved["loads"] as? JsonArray ?: emptyList<JsonElement>())
            .mapNotNull { it as? JsonObject }
            .map { value ->
                val block = Blocks.at(value.string("at") ?: return null) ?: return null
                if (block.type != Material.BREWING_STAND) return null
                val work = work(value["work"] as? JsonObject ?: return null)
                // A work whose potion index points outside the chains can't be brewed, so the job
                // is dropped.
                if (work.potion !in chains.indices) return null
                val rest = (value["rest"] as? JsonArray ?: emptyList<JsonElement>())
                    .mapNotNull { it as? JsonObject }
                    .map { work(it) }
                Load(block, work, ArrayDeque(rest)).apply {
                    // Older or partial saves fall back to the work's own step and to one round.
                    step = value.int("step") ?: work.step
                    rounds = value.int("rounds") ?: 1
                }
            }
        if (loads.isEmpty()) return null
        // Chest entries that aren't plain JSON values are skipped.
        val chests = (saved["chests"] as? JsonArray ?: emptyList<JsonElement>()).mapNotNull { (it as? JsonPrimitive)?.content }
        val sources = Sources.at(player, chests, saved.bool("ender") == true)
        val to = saved.string("to")?.let { Jobs.decodeSaved(it) }
        // The restored job starts with an empty synced set. brewed() therefore ignores its stands
        // until check() has run sync on each of them against its current state.
        return Job(task, player, chains, loads, sources, to).also {
            it.delivered = saved.int("delivered") ?: 0
            (saved["made"] as? JsonObject)?.forEach { key, value ->
                val qty = (value as? JsonPrimitive)?.content?.toIntOrNull()
                // Counts that don't parse as whole numbers are dropped; the rest rebuild the
                // "made" summary.
                if (qty != null) it.made[key] = qty
            }
            // The job is registered with Jobs before being returned.
            Jobs.add(it)
        }
    }

    /** Empties the bottle slots of the given stands and returns what was in them. */
    private fun take(stands: List<Block>): List<ItemStack> =
        stands.flatMap { stand ->
            val brewer = stand(stand)?.inventory ?: return@flatMap emptyList()
            (0 until Brewing.SLOTS).mapNotNull { slot -> brewer.getItem(slot)?.also { brewer.setItem(slot, null) } }
        }

    /**
     * Fills up to `count` free glass bottles at the water near the player, source by source.
     * Returns how many were filled and how many of them were dropped.
     */
    private fun fill(player: Player, sources: Sources, count: Int, holds: Reservations, task: Task): Pair<Int, Int> {
        // Water.near gives null when there is no water; its first value is the water available,
        // one bottle per level.
        val near = Water.near(player) ?: return 0 to 0
        // Fills no more than were asked, the water holds, or the free glass bottles allow. For
        // example, asking 5 with 8 levels and 4 free bottles fills 4.
        val n = minOf(count, near.first, sources.free(plain(Material.GLASS_BOTTLE), "glass_bottle", holds, task.id))
        if (n <= 0) return 0 to 0
        val bottle = Water.bottle()
        var left = n
        var dropped = 0
        for (source in sources.list) {
            if (left <= 0) break
            // A source's free bottles are its count minus what is held there, floored at 0.
            val free = (source.count(plain(Material.GLASS_BOTTLE)) - holds.held(source.place, "glass_bottle")).coerceAtLeast(0)
            val got = source.take(plain(Material.GLASS_BOTTLE), minOf(left, free)).sumOf { it.amount }
            left -= got
            // The filled bottles go back where the empty ones came from.
            dropped += give(player, List(got) { bottle.clone() }, source)
        }
        // Only bottles actually taken count as filled, and only that many levels are drained.
        val filled = n - left
        Water.drain(near, filled)
        return filled to dropped
    }

    /**
     * The bottles already on the stand as kind and count: every bottle fresh and all of one kind,
     * else null.
     */
    private fun held(block: Block): Pair<Brewing.Bottle?, Int>? {
        // held tells an empty stand, which gives (null, 0), apart from an unfit one, which gives
        // null. Three plain awkward potions give (awkward, 3).
        val bottles = bottles(block).filterNotNull()
        if (bottles.isEmpty()) return null to 0
        // One non-fresh bottle, such as a renamed one, makes the whole stand unfit.
        if (!bottles.all(::fresh)) return null
        val kinds = bottles.map(::bottle).distinct()
        val kind = kinds.singleOrNull() ?: return null // mixed kinds
        return kind to bottles.size
    }

    /** Where the bottles fit the chain: the index, or null when they don't. */
    private fun fit(kind: Brewing.Bottle?, chain: List<Brewing.Brew>): Int? =
        if (kind == null) 0 else chain.indexOfFirst { it.from == kind }.takeIf { it >= 0 }

    /** The sentence for bottles sitting on a stand that doesn't fit the request. */
    private fun mismatch(kind: Brewing.Bottle, count: Int, chains: List<List<Brewing.Brew>>): String {
        // Bottles that are the final product of any requested chain are finished potions to
        // collect. Any other bottles are simply in the way.
        return if (chains.any { it.lastOrNull()?.to == kind })
            "it holds $count finished ${kind.item} ${kind.potion}; collect them first"
        else
            "its $count × ${kind.item} ${kind.potion} aren't a step toward this potion; the player takes them out first"
    }

    /** The fuel left or held for this stand, in brews; a blaze powder counts 20. */
    private fun fuel(stand: BrewingStand): Int =
        stand.fuelLevel + (stand.inventory.fuel?.takeIf { it.type == Material.BLAZE_POWDER }?.amount ?: 0) * BREWS_PER_POWDER

    /** Why the stand can't be used now, or null when it can. */
    private fun blocked(player: Player, block: Block, radius: Int, sight: Boolean): String? {
        // The checks run in order and the first failing one names the reason. Stand type comes
        // first, then reach and sight, then other jobs, then active brewing, then the ingredient
        // slot, then the bottles.
        val stand = stand(block) ?: return "not a brewing stand"
        Blocks.unusable(player, block, radius, sight)?.let { return it.model }
        // Busy with any job, this task's own included; collect instead passes the task to
        // Jobs.busy.
        if (Jobs.busy(block)) return "busy: an agent's job uses it"
        // brewingTime is in ticks, and the seconds are rounded up: 21 ticks show 2 s.
        if (stand.brewingTime > 0) return "busy: brewing, ${(stand.brewingTime + 19) / 20} s left"
        stand.inventory.ingredient?.let {
            return "${it.amount} × ${it.type.key.key} sits in its ingredient slot; the player takes it out first"
        }
        // A stand that is empty or holds one kind of fresh bottles passes this check.
        if (held(block) == null) return "its bottles differ or aren't plain potions; the player takes them out first"
        return null
    }

    // === water: fill the bottles, then stop ===

    /** Fill 1 to 64 glass bottles with water near the player, reserving the glass bottles first, then stop. */
    private fun water(context: ToolContext, player: Player, task: Task, count: Int, to: Jobs.Output?): ToolOutput {
        // Water-only start: reserve and take glass bottles, drain the water, and deliver filled
        // bottles without ever using a stand or creating a job.
        val automation = context.features.automation
        val settings = automation.settings()
        val reservations = automation.reservations
        // Three requests without counts arrive as 9. Anything above 64 is cut to 64, and 0 is
        // raised to 1.
        val request = count.coerceIn(1, MAX_BOTTLES)
        val sources = Sources.around(player, settings.radius, task.scope)
        val glass = plain(Material.GLASS_BOTTLE)
        val freeGlass = sources.free(glass, "glass_bottle", reservations, task.id)
        val near = Water.near(player)
        // Only the first problem found is reported: glass first, then no water, then too little
        // water.
        val problem = when {
            freeGlass < request -> "${request - freeGlass} glass bottles short (the player has $freeGlass); a crafting agent makes them from glass, 3 from 3"
            near == null -> "no water source or filled cauldron within 8 blocks to fill glass bottles at"
            near.first < request -> "the cauldrons near hold only ${near.first} levels of water, a bottle each"
            else -> null
        }
        // Nothing has been reserved or taken yet when this is returned, so the note's "nothing was
        // taken" holds.
        if (problem != null)
            return ToolOutput(buildJsonObject {
                put("started", false)
                if (freeGlass < request) putJsonObject("missing") { put("glass_bottle", request - freeGlass) }
                put("water", problem)
                put("note", "tell the player what's missing and where it comes from; nothing was taken")
            }, context.lang.text("summary.brewing_missing", "count" to 1), true)
        // The Booking is created before reserving so that undo can drop the reservation on
        // failure.
        val booking = Booking(reservations, task.id)
        if (!sources.reserve(glass, "glass_bottle", request, reservations, task.id)) {
            booking.undo()
            throw ToolError("someone took the glass bottles meanwhile")
        }
        // changed is non-null when a source no longer held what was reserved. Any bottles already
        // taken then go back to the player before the booking is undone.
        val (taken, changed) = sources.takeReserved(glass, "glass_bottle", request, reservations, task.id)
        if (changed != null) {
            give(player, taken)
            booking.undo()
            throw ToolError("the glass bottles changed meanwhile")
        }
        // The count delivered follows what was actually taken, not the request.
        val made = taken.sumOf(ItemStack::getAmount)
        // near can't be null here, because a null near already returned as a problem above.
        Water.drain(near!!, made)
        // Without a chosen output the filled bottles go to the player's inventory.
        val out = to ?: Jobs.Output.Inventory
        Jobs.deliver(player, List(made) { Water.bottle() }, out)
        task.report("filled $made glass bottles with water into ${Jobs.describe(out)}")
        return ToolOutput(buildJsonObject {
            put("filled_water_bottles", made)
            put("output", Jobs.describe(out))
            put("note", "done: water bottles need no stand, so nothing brews and there's nothing to wait for")
        }, context.lang.text("summary.bottles_filled", "count" to made))
    }

    /**
     * The requested potions as brewing chain, target bottle and bottle count, validated once for the
     * whole call. Resolution happens here, not later: one bad name or an unreachable potion turns
     * away all requests.
     */
    private fun requests(player: Player, args: JsonObject): List<Triple<List<Brewing.Brew>, Brewing.Bottle, Int?>> {
        // A "potions" array wins over a single "potion". Non-object entries are dropped, and an
        // entry without a potion name throws.
        val asked = ((args["potions"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.map { Triple(it.string("potion") ?: throw ToolError("each of potions needs a potion"), it.string("form"), it.int("bottles")) })
            ?: listOfNotNull(args.string("potion")?.let { Triple(it, args.string("form"), args.int("bottles")) })
        if (asked.isEmpty()) throw ToolError("start needs potion or potions")
        // Each request resolves to a chain of brews, its target bottle and its optional bottle
        // count. A water target can give an empty chain, which start handles separately.
        val targets = asked.map { (name, form, bottles) ->
            val (recipes, target) = BrewingRecipes.target(player.server, name, form)
            val chain = Brewing.chain(recipes, target)
                ?: throw ToolError("the brewing stand can't make ${target.item} of ${target.potion}")
            Triple(chain, target, bottles)
        }
        val potions = targets.map { it.second }
        // Two requests may not end in the same target bottle, even with different counts.
        if (potions.toSet().size != potions.size)
            throw ToolError("a potion is named twice")
        return targets
    }

    /**
     * filled and dropped are non-zero only when start calls itself after filling water bottles.
     * The second call then skips filling, because filled is above 0.
     */
    private fun start(context: ToolContext, player: Player, task: Task, args: JsonObject, filled: Int = 0, dropped: Int = 0): ToolOutput {
        val automation = context.features.automation
        val settings = automation.settings()
        val holds = automation.reservations
        val running = automation.agent(task).job
        // Only an active job blocks a new one; a finished job left on the agent does not.
        if (running != null && Jobs.active(running)) throw ToolError("this task already runs a job; one per task")
        val requests = requests(player, args)
        val chains = requests.map { it.first }
        // Only reagents that are items of the server can be fed into a stand.
        chains.flatten().firstOrNull { Material.matchMaterial(it.reagent) == null }
            ?.let { throw ToolError("the stands can't be fed ${it.reagent} by an agent") }
        val to = Jobs.target(player, args["to"], Kind.BREWING, context.features.settings,
            args.bool("remember") == true)

        // only water bottles asked for: they fill without a stand
        if (chains.all { it.isEmpty() }) {
            val bottles = requests.sumOf { it.third ?: 3 }
            return water(context, player, task, bottles, to)
        }
        // Water next to real potions is rejected, because water needs no stand.
        if (chains.any { it.isEmpty() })
            throw ToolError("water bottles fill without a stand: start them alone, then the potions")

        // Stand choice in order: the stands passed in, else the ones the player picked, else all
        // nearby stands. These are then limited to brewing stands and sorted nearest first, which
        // decides which empty stands get work first.
        val stands = Blocks.list(player, args["stands"], settings.radius)
            .ifEmpty { automation.picking.picked(player, task) }
            .ifEmpty { Blocks.near(player.location, settings.radius) { it.type == Material.BREWING_STAND } }
            .filter { it.type == Material.BREWING_STAND }.sortedBy { it.location.distance(player.location) }
        // stands that are blocked or hold a potion no chain continues are skipped; only none left fails
        val skipped = mutableListOf<String>()
        // A stand is kept when it is usable and either empty or holding bottles that some chain
        // continues. Otherwise it is skipped with its reason.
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
        // Stands that hold bottles can join a request at their step. Empty stands take new work
        // from the queue.
        val standing = fitting.filter { it.third > 0 }
        val empty = fitting.filter { it.third == 0 }.map { it.first }

        // With fresh set, the player's intermediate potions are not used and every chain starts
        // from its first step.
        val fresh = args.bool("fresh") == true
        // Bottles per key already promised to earlier requests in this call, so two requests never
        // count the same free bottles.
        val claimed = mutableMapOf<String, Int>()
        // per request: the unused stands whose contents fit its chain, then the count: the
        // request's "bottles", or what those stands and the own bottles hold, else 3
        val firsts = mutableListOf<Pair<Block, Work>>()
        val waiting = mutableListOf<Work>()
        val used = mutableSetOf<Block>()
        requests.forEachIndexed { index, (chain, _, wanted) ->
            val matching = standing.filter { it.first !in used }
                .mapNotNull { (block, bottle, count) ->
                    fit(bottle, chain)?.let { block to Brewing.Held(it, count) }
                }
            // Without a requested count, the default is the intermediate bottles on matching
            // stands (step above 0) plus the player's own free intermediate bottles, or 3 if that
            // is 0. The result is clamped to 1..64. Example: a stand with 2 awkward potions at
            // step 1 and 3 free ones in the chests give 5.
            val want = (wanted ?: ((matching.filter { it.second.step > 0 }.sumOf { it.second.bottles } +
                    own(fresh, chain, sources, holds, task, claimed).values.sum()).takeIf { it > 0 } ?: 3)).coerceIn(1, MAX_BOTTLES)
            // Brewing.standing picks which matching stands to keep and how many extra bottles to
            // add to each, up to want. The callback supplies the free bottles of a step's input
            // that are not yet claimed.
            val keeps = Brewing.standing(matching.map { it.second }, want) { step, _ ->
                val from = chain[step].from
                sources.free(potion(from), key(from), holds, task.id) - (claimed[key(from)] ?: 0)
            }
            var kept = 0
            keeps.forEach { (slot, extra) ->
                val (block, contents) = matching[slot]
                used.add(block)
                // A kept stand's Work counts its held bottles plus the extra. Only the extra must
                // come from the sources, so the need below uses extra for standing work.
                firsts.add(block to Work(index, contents.step, contents.bottles + extra, true, extra))
                kept += contents.bottles + extra
            }
            // The rest of want, if any, is split by Brewing.fill into new work across the steps
            // where own bottles exist. Work at step above 0 claims those bottles so later requests
            // can't count them again.
            Brewing.fill((want - kept).coerceAtLeast(0), Int.MAX_VALUE, own(fresh, chain, sources, holds, task, claimed))
                .forEach { fill ->
                    if (fill.step > 0) claimed.merge(key(chain[fill.step].from), fill.bottles, Int::plus)
                    waiting.add(Work(index, fill.step, fill.bottles))
                }
        }
        if (firsts.isEmpty() && waiting.isEmpty())
            throw ToolError("nothing to brew: the stands already hold these potions; collect them first")
        // empty stands take the first waiting works; the rest brews in rounds behind the stands
        val queue = ArrayDeque(waiting)
        empty.forEach { block -> queue.removeFirstOrNull()?.let { firsts.add(block to it) } }
        val rounds = Brewing.rounds(queue.toList(), firsts.size)
        // Stand i gets round list i; a stand with no list gets no further rounds.
        val plans = firsts.mapIndexed { i, (block, first) -> Triple(block, first, ArrayDeque(rounds.getOrElse(i) { emptyList() })) }

        // the full need: ingredients and bottles for every round, fuel from how many steps run
        val ingredients = mutableMapOf<Brewing.Bottle, Int>()
        val reagents = mutableMapOf<String, Int>()
        var powderNeed = 0
        // Need per stand over all its rounds. Bottles are counted as extra for standing work and
        // as the full count otherwise. Reagents are one per remaining step per load, whatever the
        // bottle count. The remaining steps set the fuel, for example 25 brews on fuel 5 need (20
        // + 19) / 20 = 1 powder.
        val powderPer = plans.map { (block, first, rest) ->
            (listOf(first) + rest).forEach { load ->
                (if (load.standing) load.extra else load.bottles).takeIf { it > 0 }?.let { count ->
                    ingredients.merge(chains[load.potion][load.step].from, count, Int::plus)
                }
                chains[load.potion].drop(load.step).forEach { reagents.merge(it.reagent, 1, Int::plus) }
            }
            val brews = (listOf(first) + rest).sumOf { chains[it.potion].size - it.step }
            val fuel = fuel(stand(block)!!)
            // one blaze powder fuels 20 brews
            (if (brews <= fuel) 0 else (brews - fuel + BREWS_PER_POWDER - 1) / BREWS_PER_POWDER).also { powderNeed += it }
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
        // Each rod counts as two powder, rounded up: needing 5 with 2 powder free takes (3 + 1) /
        // 2 = 2 rods.
        val rods = if (powderNeed > powderHave) (powderNeed - powderHave + 1) / 2 else 0
        if (rods > 0) {
            val haveRods = sources.free(plain(Material.BLAZE_ROD), "blaze_rod", holds, task.id)
            // Any shortfall the rods can't cover is reported as powder: needing 5 with 2 powder
            // and 1 rod leaves 5 - 2 - 2 = 1.
            if (rods > haveRods) short.merge("blaze_powder", powderNeed - powderHave - haveRods * 2, Int::plus)
        }

        // missing water bottles can be filled from glass bottles at water near the player
        var fillable = 0
        val missingWater = short["water_bottle"]
        // Missing water bottles may be fillable from free glass at nearby water. This is tried
        // only on the first pass, when filled is 0.
        val waterProblem = missingWater?.let { needed ->
            val near = Water.near(player)
            val glass = sources.free(plain(Material.GLASS_BOTTLE), "glass_bottle", holds, task.id)
            fillable = if (near != null && filled <= 0) minOf(needed, near.first, glass) else 0
            // When water is the only shortage and can be filled in full, the bottles are filled
            // and start runs again from the top. The new bottles then count as free stock. If
            // nothing was filled, the call goes on to report.
            if (fillable == needed && short.size == 1) {
                val (made, fell) = fill(player, sources, needed, holds, task)
                if (made > 0) return start(context, player, task, args, made, fell)
            }
            // Fillable water isn't reported as missing; only the part that can't be filled is.
            if (fillable == needed) short.remove("water_bottle") else short["water_bottle"] = needed - fillable
            // The first matching reason is kept, with dropped bottles reported before a lack of
            // water or glass.
            when {
                fillable == needed -> null
                dropped > 0 -> "$dropped filled water bottles fell at the player's feet: the inventory is full; they pick them up or make room"
                near == null -> "no water source or filled cauldron within 8 blocks to fill glass bottles at; the player has $glass glass bottles"
                glass < needed -> "${needed - glass} glass bottles short to fill at the water near"
                else -> "the cauldrons near hold only ${near.first} levels of water"
            }
        }
        // Any shortage ends the call before anything is reserved. Water bottles filled on the
        // first pass stay with the player.
        if (short.isNotEmpty()) {
            return ToolOutput(buildJsonObject {
                put("started", false)
                put("missing", buildJsonObject { short.forEach { (what, amount) -> put(what, amount) } })
                if (filled > 0) put("filled_water_bottles", filled)
                waterProblem?.let { put("water", it) }
                if (fillable > 0) put("fills_water_bottles",
                    "$fillable water bottles fill from the player's glass bottles at the water near once the rest is here")
                put("note", "tell the player what's missing and where it comes from; nothing else was taken")
            },
                context.lang.text("summary.brewing_missing", "count" to short.size), true)
        }

        // reserve everything, then take the fuel
        val booking = Booking(holds, task.id)
        val inHand = mutableListOf<ItemStack>()
        ingredients.forEach { (bottle, amount) ->
            reserve(sources, holds, task, player, inHand, booking, potion(bottle), key(bottle), amount)
        }
        reagents.forEach { (id, amount) ->
            reserve(sources, holds, task, player, inHand, booking, plain(Material.matchMaterial(id)!!), id, amount)
        }
        reserve(sources, holds, task, player, inHand, booking, plain(Material.BLAZE_POWDER), "blaze_powder",
            minOf(powderNeed, powderHave))
        reserve(sources, holds, task, player, inHand, booking, plain(Material.BLAZE_ROD), "blaze_rod", rods)
        // The fuel is taken now and kept in inHand, so any later failure hands the rods and powder
        // back to the player.
        val rodTaken = sources.takeReserved(plain(Material.BLAZE_ROD), "blaze_rod", rods, holds, task.id)
        inHand.addAll(rodTaken.first)
        if (rodTaken.second != null) fail(player, inHand, booking, "the blaze rods changed meanwhile")
        val powderTaken = sources.takeReserved(plain(Material.BLAZE_POWDER), "blaze_powder", minOf(powderNeed, powderHave), holds, task.id)
        inHand.addAll(powderTaken.first)
        if (powderTaken.second != null) fail(player, inHand, booking, "the blaze powder changed meanwhile")

        // first-round bottles go into the stands' free slots, the fuel tops up the stands
        val bottlesInHand = plans.map { (_, first, _) ->
            val amount = if (first.standing) first.extra else first.bottles
            if (amount == 0) emptyList()
            else {
                val bottle = chains[first.potion][first.step].from
                val (taken, changed) = sources.takeReserved(potion(bottle), key(bottle), amount, holds, task.id)
                inHand.addAll(taken)
                if (changed != null) fail(player, inHand, booking, "the ${key(bottle)} changed meanwhile")
                // the stand wants single bottles in its slots: split the stacks
                taken.flatMap { stack -> (1..stack.amount).map { stack.clone().apply { this.amount = 1 } } }
            }
        }
        // Fuel in powder units: each rod taken counts as two powder.
        var powderLeft = powderTaken.first.sumOf { it.amount } + rodTaken.first.sumOf { it.amount * 2 }
        val loads = mutableListOf<Load>()
        plans.forEachIndexed { i, (block, first, rest) ->
            val inventory = stand(block)!!.inventory
            // New bottles go only into free slots, so the bottles already on a standing stand keep
            // their slots.
            val slots = (0 until Brewing.SLOTS).filter { inventory.getItem(it) == null }
            bottlesInHand[i].zip(slots).forEach { (bottle, slot) -> inventory.setItem(slot, bottle) }
            // Each stand gets up to its own powder need. Blaze powder already in the fuel slot is
            // added to, and any other item there counts as 0.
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
        if (powderLeft > 0) give(player, listOf(ItemStack(Material.BLAZE_POWDER, powderLeft)))

        val job = Job(task, player, chains, loads, sources, to)
        // These stands were just loaded, so brewed() can trust them at once without a first sync
        // in check().
        job.synced.addAll(loads.map { it.block })
        // "made" totals each load's bottles under its chain's final product, summed over all
        // rounds.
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
                        // from_step is 1-based; steps_left counts the current step too.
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

    /** Free bottles of [kind] not yet claimed in this run, never below 0. */
    private fun freeFor(
        sources: Sources,
        holds: Reservations,
        task: Task,
        claimed: Map<String, Int>,
        kind: Brewing.Bottle,
    ): Int = (sources.free(potion(kind), key(kind), holds, task.id) - (claimed[key(kind)] ?: 0)).coerceAtLeast(0)

    /** Free bottles per step after the first, only for steps that have some; none on a fresh start. */
    private fun own(
        fresh: Boolean,
        chain: List<Brewing.Brew>,
        sources: Sources,
        holds: Reservations,
        task: Task,
        claimed: Map<String, Int>,
    ): Map<Int, Int> = if (fresh) {
        // A fresh start uses no intermediate bottles at all.
        emptyMap()
    } else {
        // Maps each step after the first to the free input bottles for that step, less what is
        // claimed. Steps with none are dropped.
        chain.indices.drop(1).associateWith { freeFor(sources, holds, task, claimed, chain[it].from) }.filterValues { it > 0 }
    }

    /** Gives [inHand] back and unwinds the bookings made so far, then stops the round. */
    private fun fail(player: Player, inHand: List<ItemStack>, booking: Booking, reason: String): Nothing {
        // Hands back everything taken so far, drops every reservation of this Booking, then
        // throws. The Nothing return type lets callers use it without a following return.
        give(player, inHand)
        booking.undo()
        throw ToolError(reason)
    }

    /** Books [n] items of the [key] kind for the task, or fails the round. */
    private fun reserve(
        sources: Sources,
        holds: Reservations,
        task: Task,
        player: Player,
        inHand: List<ItemStack>,
        booking: Booking,
        match: (ItemStack) -> Boolean,
        key: String,
        n: Int,
    ) {
        // A count of 0 or less books nothing and can't fail.
        if (n <= 0) return
        if (!sources.reserve(match, key, n, holds, task.id)) {
            fail(player, inHand, booking, "someone took the $key meanwhile")
        }
    }

    /**
     * Claims the free bottles a step can still use for a round, never more than the step
     * needs.
     */
    private fun claimStep(
        chain: List<Brewing.Brew>,
        sources: Sources,
        holds: Reservations,
        task: Task,
        claimed: MutableMap<String, Int>,
        step: Int,
        wanted: Int,
    ): Int {
        val count = minOf(wanted, freeFor(sources, holds, task, claimed, chain[step].from))
        if (count > 0) {
            val taking = key(chain[step].from)
            claimed.merge(taking, count, Int::plus)
        }
        return count
    }

    /** A running brewing job: the stands it loaded and the chains they work through. */
    private class Job(
        override val task: Task,
        val player: Player,
        val chains: List<List<Brewing.Brew>>,
        val loads: List<Load>,
        val sources: Sources,
        val to: Jobs.Output?,
    ) : Jobs.Lasting {
        /**
         * Derived from the loads on each read, one block per load.
         */
        override val blocks get() = loads.map { it.block }
        /**
         * Stands whose contents were checked once by sync or loaded by start. brewed() ignores
         * every other stand.
         */
        val synced = mutableSetOf<Block>()

        /**
         * Stands seen idle on the last check. A brewing stand or an unloaded chunk clears the
         * entry.
         */
        private val suspect = mutableSetOf<Block>()

        /** Brewed potions per label, for the message that names the finished run. */
        val made = mutableMapOf<String, Int>()
        /**
         * Potions already handed out by next() between rounds. finished() adds the final delivery
         * to it.
         */
        var delivered = 0

        /**
         * Looked up through work.potion, so the chain changes when next() loads a round of another
         * potion.
         */
        fun chain(load: Load): List<Brewing.Brew> = chains[load.work.potion]

        /**
         * Done means no rounds are queued and the step has passed the end of the current chain.
         */
        fun done(load: Load): Boolean = load.rest.isEmpty() && load.step >= chain(load).size

        /**
         * Only a stand of this job that was synced and still has a step to run is handled.
         */
        override fun brewed(block: Block) {
            val load = loads.firstOrNull { it.block == block } ?: return
            if (block !in synced) return
            val steps = chain(load)
            if (load.step >= steps.size) return
            val brew = steps[load.step]
            val now = bottles(block).filterNotNull().map { bottle(it) }
            // Every bottle in the stand became the step's product: the step is done.
            if (now.size == load.work.bottles &&
                now.none { it != brew.to }
            ) {
                // A false result means feed or next already reported the problem, so finished is
                // not checked.
                if (!advance(load)) return
                finished()
                return
            }
            Jobs.automation.interfered(
                task,
                Jobs.automation.text(
                    task,
                    "automation.reason.changed",
                    "block" to block.type.key.key,
                    "x" to block.x,
                    "y" to block.y,
                    "z" to block.z,
                ),
            )
        }

        /** A load moved past a step: the next step, the next round, or the stage done. */
        private fun advance(load: Load): Boolean {
            // Example: in a 2-step chain, step 0 becomes 1 and the next reagent is fed. Step 1
            // becomes 2 and loads the next round if one is queued, or else leaves the load done.
            load.step += 1
            if (load.step < chain(load).size) return feed(load)
            if (load.rest.isNotEmpty()) return next(load)
            return true
        }

        private fun finished() {
            // Runs its work only once every load is done, and removes the job before delivering.
            if (!loads.all { done(it) }) return
            Jobs.remove(this)
            val summary = summary()
            val positions = loads.joinToString("; ") { "${it.block.x} ${it.block.y} ${it.block.z}" }
            val report =
                when {
                    // No delivery target, or the player is gone: the rest stays in the stands.
                    to == null || !present(player) ->
                        "brewing done: $summary in ${loads.size} stands ($positions)" +
                            (if (delivered > 0) "; $delivered from earlier rounds went to ${Jobs.describe(to ?: Jobs.Output.Inventory)}" else "") +
                            if (to != null) "; the player is dead or away, so the rest waits in the stands: collect it when they're back" else "; collect the rest"
                    // Take the potions out of every stand at once and deliver them.
                    else -> {
                        // Takes the bottles from all stands at once and adds them to delivered, so
                        // the report's total includes earlier rounds.
                        val taken = take(blocks)
                        Jobs.deliver(player, taken, to)
                        delivered += taken.sumOf { it.amount }
                        "brewing done: $summary in ${loads.size} stands ($positions); all $delivered went to ${Jobs.describe(to)}"
                    }
                }
            task.report(report)
            Jobs.automation.post(task, "[job] $report")
        }

        private fun summary() = made.entries.joinToString(", ") { "${it.value} × ${it.key}" }

        /**
         * Delivers a finished stand's potions and loads the bottles for its next round, or
         * returns what it took and reports when they are missing.
         */
        private fun next(load: Load): Boolean {
            // The finished potions are delivered with the stand's block passed along before the
            // next round's bottles go in. The round is removed from the queue even when loading it
            // fails.
            val potions = take(listOf(load.block))
            Jobs.deliver(player, potions, to ?: Jobs.Output.Inventory, load.block)
            delivered += potions.sumOf { it.amount }
            val round = load.rest.removeFirst()
            val brews = chains[round.potion]
            val input = brews[round.step].from
            val (bottles, changed) =
                here().takeReserved(
                    potion(input),
                    key(input),
                    round.bottles,
                    Jobs.automation.reservations,
                    task.id,
                )
            // Loads only when nothing changed and enough bottles came back. The bottles fill the
            // slots from 0 upward as single items.
            if (changed == null && bottles.sumOf { it.amount } >= round.bottles) {
                val inventory = stand(load.block)!!.inventory
                bottles.flatMap { stack -> List(stack.amount) { stack.clone().apply { amount = 1 } } }
                    .forEachIndexed { slot, bottle -> inventory.setItem(slot, bottle) }
                load.work = round
                load.step = round.step
                load.rounds += 1
                return feed(load)
            }
            // On failure the bottles taken go back to the player near the stand, and the job
            // reports the item and chest that changed.
            give(player, bottles, at = load.block)
            Jobs.automation.interfered(
                task,
                Jobs.automation.text(
                    task,
                    "automation.reason.taken",
                    "item" to key(input),
                    "place" to (changed?.chest?.let { "${it.type.key.key} ${it.x} ${it.y} ${it.z}" } ?: "?"),
                ),
            )
            return false
        }

        /** The sources around the player right now. */
        private fun here() = Jobs.automation.settings().let { sources.now(player, it.radius, it.pauseDistance) }

        /** Takes one reagent for the current step from the sources and puts it into the stand. */
        fun feed(load: Load): Boolean {
            // Exactly one reagent is taken per step. The !! holds because start refused reagents
            // without a Material.
            val reagent = Material.matchMaterial(chain(load)[load.step].reagent)!!
            val (taken, changed) = here().takeReserved(plain(reagent), reagent.key.key, 1,
                Jobs.automation.reservations, task.id)
            if (changed == null && taken.isNotEmpty()) {
                val stand = stand(load.block)!!
                val inventory = stand.inventory
                // An occupied ingredient slot means someone put something in. The reagent goes
                // back and the stand is reported as changed.
                if (inventory.ingredient != null) {
                    give(player, taken, at = load.block)
                    Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.changed",
                        "block" to load.block.type.key.key, "x" to load.block.x, "y" to load.block.y, "z" to load.block.z))
                    return false
                }
                inventory.ingredient = taken.first().apply { amount = 1 }
                return true
            }
            Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.taken",
                "item" to reagent.key.key, "place" to (changed?.chest?.let { "${it.type.key.key} ${it.x} ${it.y} ${it.z}" } ?: "?")))
            return false
        }

        /** Checks a stand once against its current step, then advances the step or feeds the stand. */
        private fun sync(load: Load): Boolean {
            // The stand is marked synced before the checks, so brewed() handles its events from
            // now on.
            synced.add(load.block)
            if (done(load)) return true
            val brew = chain(load)[load.step]
            val now = bottles(load.block).filterNotNull().map(::bottle)
            fun changed() {
                Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.changed",
                    "block" to load.block.type.key.key, "x" to load.block.x, "y" to load.block.y, "z" to load.block.z))
            }
            // A different bottle count always means the stand was changed.
            if (now.size != load.work.bottles) return changed().let { false }
            return when {
                // Bottles that are already the product mean the step finished unseen, for example
                // while the job was saved. The step is advanced as if brewed() had run.
                now.all { it == brew.to } -> advance(load).also { if (it) finished() }
                now.all { it == brew.from } -> {
                    val stand = stand(load.block)!!
                    // Input bottles with an ingredient in place are waiting to brew; without one,
                    // the reagent is fed.
                    if (stand.inventory.ingredient != null) true else feed(load)
                }
                else -> changed().let { false }
            }
        }

        /**
         * Returning after a report stops this pass over the remaining loads.
         */
        override fun check() {
            for (load in loads) {
                if (done(load)) continue
                // Stands in unloaded chunks are skipped, and their idle mark is cleared.
                if (!Jobs.loaded(load.block)) {
                    suspect.remove(load.block)
                    continue
                }
                val stand = stand(load.block) ?: run {
                    Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.broken",
                        "block" to "brewing_stand", "x" to load.block.x, "y" to load.block.y, "z" to load.block.z))
                    return
                }
                if (load.block !in synced) {
                    if (!sync(load)) return
                    continue
                }
                // An active brew clears the idle mark, so only two idle checks in a row count.
                if (stand.brewingTime > 0) {
                    suspect.remove(load.block)
                    continue
                }
                // A stand seen idle on two checks in a row counts as changed.
                if (!suspect.add(load.block)) {
                    Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.changed",
                        "block" to load.block.type.key.key, "x" to load.block.x, "y" to load.block.y, "z" to load.block.z))
                    return
                }
            }
        }

        /**
         * Cancelling only unregisters the job; bottles, reagents and fuel stay in the stands.
         */
        override fun cancel() {
            Jobs.remove(this)
        }

        /**
         * The keys and the "item:potion" strings must match what restore reads. "at" comes from
         * Blocks.place and is read back with Blocks.at.
         */
        override fun snapshot(): JsonObject = buildJsonObject {
            put("type", TYPE); put("delivered", delivered)
            to?.let { put("to", Jobs.encode(it)) }
            put("chests", buildJsonArray { for (chest in sources.chests) add(chest) })
            put("ender", sources.ender)
            put("made", buildJsonObject { for ((what, n) in made) put(what, n) })
            put("chains", buildJsonArray { for (chain in chains) add(buildJsonArray { for (brew in chain) add(buildJsonObject {
                put("from", "${brew.from.item}:${brew.from.potion}"); put("reagent", brew.reagent); put("to", "${brew.to.item}:${brew.to.potion}") }) }) })
            put("loads", buildJsonArray { for (load in loads) add(buildJsonObject {
                put("at", Blocks.place(load.block)); put("step", load.step); put("rounds", load.rounds)
                put("work", work(load.work))
                put("rest", buildJsonArray { for (round in load.rest) add(work(round)) })
            }) })
        }

        /**
         * Each stand's step is shown 1-based and capped at its chain length, as in status.
         */
        override fun describe(): String {
            val what = made.keys.joinToString()
            val placed = loads.joinToString("; ") {
                "stand ${it.block.x} ${it.block.y} ${it.block.z} at step ${(it.step + 1).coerceAtMost(chain(it).size)} of ${chain(it).size}" +
                    if (it.rest.isEmpty()) "" else ", ${it.rest.size} more rounds"
            }
            return "brewing $what: $placed" + (to?.let { ", output to ${Jobs.describe(it)}" } ?: "")
        }
    }
}
