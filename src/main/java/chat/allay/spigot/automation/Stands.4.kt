package chat.allay.spigot.automation

import chat.allay.core.tasks.Reservations
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Booking
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import chat.allay.spigot.tools.BrewingRecipes
import chat.allay.spigot.tools.ToolContext
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.BrewingStand
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/** Brewing stands for the automatic brewer. */
object Stands {
    /** Matches a plain water bottle. */
    private val water: (ItemStack) -> Boolean = potion(Brewing.WATER)

    /** Empties the bottle slots of the given stands and returns what was in them. */
    private fun take(stands: List<Block>): List<ItemStack> =
        stands.flatMap { stand ->
            val brewer = stand(stand)?.inventory ?: return@flatMap emptyList()
            (0..2).mapNotNull { slot -> brewer.getItem(slot)?.also { brewer.setItem(slot, null) } }
        }

    /**
     * Fills up to `count` free glass bottles at the water near the player, source by source.
     * Returns how many were filled and how many of them were dropped.
     */
    private fun fill(player: Player, sources: Sources, count: Int, holds: Reservations, task: Task): Pair<Int, Int> {
        val near = Water.near(player) ?: return 0 to 0
        // Caps the fill at the request, the water levels near the player and the glass bottles not
        // held by other tasks. Zero in any of these fills nothing.
        val n = minOf(count, near.first, sources.free(plain(Material.GLASS_BOTTLE), "glass_bottle", holds, task.id))
        if (n <= 0) return 0 to 0
        val bottle = Water.bottle()
        var left = n
        var dropped = 0
        for (source in sources.list) {
            if (left <= 0) break
            // Bottles this task's reservations hold at this place are not counted as free here.
            // The result is floored at 0 so an over-held source gives nothing rather than a
            // negative amount.
            val free = (source.count(plain(Material.GLASS_BOTTLE)) - holds.held(source.place, "glass_bottle")).coerceAtLeast(0)
            val got = source.take(plain(Material.GLASS_BOTTLE), minOf(left, free)).sumOf { it.amount }
            left -= got
            // The filled bottles go back where the empty ones came from.
            dropped += give(player, List(got) { bottle.clone() }, source)
        }
        // Sources may yield fewer bottles than n, so only the bottles actually taken are counted
        // and drained.
        val filled = n - left
        Water.drain(near, filled)
        return filled to dropped
    }

    /**
     * The bottles already on the stand as kind and count: every bottle fresh and all of one kind,
     * else null.
     */
    private fun held(block: Block): Pair<Brewing.Bottle?, Int>? {
        val bottles = bottles(block).filterNotNull()
        // An empty stand gives a null kind with count 0. This differs from a plain null, which
        // marks the stand as unusable; fit places a null kind at index 0.
        if (bottles.isEmpty()) return null to 0
        if (!bottles.all(::fresh)) return null
        val kinds = bottles.map(::bottle).distinct()
        // singleOrNull gives null for two or more kinds, so mixed bottles make the stand unusable.
        val kind = kinds.singleOrNull() ?: return null // mixed kinds
        return kind to bottles.size
    }

    /** Where the bottles fit the chain: the index, or null when they don't. */
    private fun fit(kind: Brewing.Bottle?, chain: List<Brewing.Brew>): Int? =
        if (kind == null) 0 else chain.indexOfFirst { it.from == kind }.takeIf { it >= 0 }

    /** The sentence for bottles sitting on a stand that doesn't fit the request. */
    private fun mismatch(kind: Brewing.Bottle, count: Int, chains: List<List<Brewing.Brew>>): String {
        // Bottles count as finished when they are the output of the last step of any requested
        // chain.
        return if (chains.any { it.lastOrNull()?.to == kind })
            "it holds $count finished ${kind.item} ${kind.potion}; collect them first"
        else
            "its $count × ${kind.item} ${kind.potion} aren't a step toward this potion; the player takes them out first"
    }

    /** The fuel left or held for this stand, in brews; a blaze powder counts 20. */
    private fun fuel(stand: BrewingStand): Int =
        stand.fuelLevel + (stand.inventory.fuel?.takeIf { it.type == Material.BLAZE_POWDER }?.amount ?: 0) * 20

    /** Why the stand can't be used now, or null when it can. */
    private fun blocked(player: Player, block: Block, radius: Int, sight: Boolean): String? {
        val stand = stand(block) ?: return "not a brewing stand"
        Blocks.unusable(player, block, radius, sight)?.let { return it.model }
        if (Jobs.busy(block)) return "busy: an agent's job uses it"
        // Rounds the remaining ticks up to whole seconds: 21 ticks show as 2 s and 20 ticks as 1
        // s, so a running brew never reads 0 s.
        if (stand.brewingTime > 0) return "busy: brewing, ${(stand.brewingTime + 19) / 20} s left"
        stand.inventory.ingredient?.let {
            return "${it.amount} × ${it.type.key.key} sits in its ingredient slot; the player takes it out first"
        }
        if (held(block) == null) return "its bottles differ or aren't plain potions; the player takes them out first"
        return null
    }

    // === water: fill the bottles, then stop ===

    /** Fill 1 to 64 glass bottles with water near the player, reserving the glass bottles first, then stop. */
    private fun water(context: ToolContext, player: Player, task: Task, count: Int, to: Jobs.Output?): ToolOutput {
        val automation = context.features.automation
        val settings = automation.settings()
        val reservations = automation.reservations
        // Out-of-range counts are clamped to 1..64 rather than rejected.
        val request = count.coerceIn(1, 64)
        val sources = Sources.around(player, settings.radius, task.scope)
        val glass = plain(Material.GLASS_BOTTLE)
        val freeGlass = sources.free(glass, "glass_bottle", reservations, task.id)
        val near = Water.near(player)
        val problem = when {
            freeGlass < request -> "${request - freeGlass} glass bottles short (the player has $freeGlass); a crafting agent makes them from glass, 3 from 3"
            near == null -> "no water source or filled cauldron within 8 blocks to fill glass bottles at"
            near.first < request -> "the cauldrons near hold only ${near.first} levels of water, a bottle each"
            else -> null
        }
        // No items are taken before this check, so an early return leaves the player's inventory
        // and the reservations untouched.
        if (problem != null)
            return ToolOutput(buildJsonObject {
                put("started", false)
                if (freeGlass < request) putJsonObject("missing") { put("glass_bottle", request - freeGlass) }
                put("water", problem)
                put("note", "tell the player what's missing and where it comes from; nothing was taken")
            }, context.lang.text("summary.brewing_missing", "count" to 1), true)
        val booking = Booking(reservations, task.id)
        // Reserving before taking keeps another task from claiming the same bottles between the
        // check and the take.
        if (!sources.reserve(glass, "glass_bottle", request, reservations, task.id)) {
            booking.undo()
            throw ToolError("someone took the glass bottles meanwhile")
        }
        val (taken, changedShop) = sources.takeReserved(glass, "glass_bottle", request, reservations, task.id)
        // The bottles already taken go back to the player before the reservation is undone, so
        // none are lost.
        if (changedShop != null) {
            give(player, taken)
            booking.undo()
            throw ToolError("the glass bottles changed meanwhile")
        }
        val made = taken.sumOf(ItemStack::getAmount)
        // near is non-null here because a null near already returned as a problem.
        Water.drain(near!!, made)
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
        // A present but empty potions array gives an empty list and never falls back to potion, so
        // it fails the check below.
        val asked = ((args["potions"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.map { Triple(it.string("potion") ?: throw ToolError("each of potions needs a potion"), it.string("form"), it.int("bottles")) })
            ?: listOfNotNull(args.string("potion")?.let { Triple(it, args.string("form"), args.int("bottles")) })
        if (asked.isEmpty()) throw ToolError("start needs potion or potions")
        val targets = asked.map { (name, form, bottles) ->
            val (recipes, target) = BrewingRecipes.target(player.server, name, form)
            val chain = Brewing.chain(recipes, target)
                ?: throw ToolError("the brewing stand can't make ${target.item} of ${target.potion}")
            Triple(chain, target, bottles)
        }
        val potions = targets.map { it.second }
        // Duplicates are compared by resolved target, so two names for the same bottle are also
        // rejected.
        if (potions.toSet().size != potions.size)
            throw ToolError("a potion is named twice")
        return targets
    }
}
