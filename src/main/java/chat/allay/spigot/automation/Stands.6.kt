package chat.allay.spigot.automation

import chat.allay.core.tasks.Reservations
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Booking
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.ToolError
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

internal object Stands {
    /** Free bottles of [kind] not yet claimed in this run, never below 0. */
    private fun freeFor(
        sources: Sources,
        holds: Reservations,
        task: Task,
        claimed: Map<String, Int>,
        kind: Brewing.Bottle,
    ): Int = (sources.free(potion(kind), key(kind), holds, task.id) - (claimed[key(kind)] ?: 0)).coerceAtLeast(0)

    /** Free bottles per step after the first, only for steps that have some; none on a fresh start. */
    private fun ownMap(
        fresh: Boolean,
        chain: List<Brewing.Brew>,
        sources: Sources,
        holds: Reservations,
        task: Task,
        claimed: Map<String, Int>,
    ): Map<Int, Int> = if (fresh) {
        emptyMap()
    } else {
        chain.indices.drop(1).associateWith { freeFor(sources, holds, task, claimed, chain[it].from) }.filterValues { it > 0 }
    }

    /** Gives [inHand] back and unwinds the bookings made so far, then stops the round. */
    private fun fail(player: Player, inHand: List<ItemStack>, booking: Booking, reason: String): Nothing {
        give(player, inHand)
        booking.undo()
        throw ToolError(reason)
    }

    /** Books [n] bottles of the [key] kind for the task, or fails the round. */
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
        // A zero or negative count books nothing and never fails the round.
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
        // Both counts are already net of earlier claims, so steps drawing the same kind never
        // share bottles: with 5 free and 3 claimed, 2 are left, and wanting 4 takes 2.
        val count = minOf(wanted, freeFor(sources, holds, task, claimed, chain[step].from))
        if (count > 0) {
            val taking = key(chain[step].from)
            // Adds to any earlier claim on this kind, so later freeFor calls in the same run
            // subtract it.
            claimed.merge(taking, count, Int::plus)
        }
        return count
    }

    /**
     * One round for a stand: the potion chain it follows, the step it starts at and the
     * bottles it holds.
     */
    private class Work(
        val potion: Int,
        val step: Int,
        val bottles: Int,
        val standing: Boolean = false,
        val extra: Int = 0,
    )

    /** A running brewing job: the stands it loaded and the chains they work through. */
    private class Job(
        override val task: Task,
        val player: Player,
        val chains: List<List<Brewing.Brew>>,
        val loads: List<Load>,
        val sources: Sources,
        val to: Jobs.Output?,
    ) : Jobs.Lasting {
        override val blocks get() = loads.map { it.block }
        val synced = mutableSetOf<Block>()

        private val suspect = mutableSetOf<Block>()

        /** Brewed potions per label, for the message that names the finished run. */
        val made = mutableMapOf<String, Int>()
        var delivered = 0

        fun chain(load: Load): List<Brewing.Brew> = chains[load.work.potion]

        fun done(load: Load): Boolean = load.rest.isEmpty() && load.step >= chain(load).size

        override fun brewed(block: Block) {
            val load = loads.firstOrNull { it.block == block } ?: return
            // Brewing events from stands not yet synced are ignored.
            if (block !in synced) return
            val steps = chain(load)
            // The load has already passed its last step, so further events are ignored.
            if (load.step >= steps.size) return
            val brew = steps[load.step]
            // Empty slots are dropped, so a missing bottle makes the count differ from the round's
            // bottles and counts as interference.
            val now = bottles(block).filterNotNull().map { bottle(it) }
            // Every bottle in the stand became the step's product: the step is done.
            if (now.size == load.work.bottles &&
                now.none { it != brew.to }
            ) {
                // A false result means the next step or round could not start and has already been
                // handled, so the run is not checked for completion.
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
            // The step moves forward before the bounds check, so reaching the chain's size marks
            // the chain as finished.
            load.step += 1
            if (load.step < chain(load).size) return feed(load)
            if (load.rest.isNotEmpty()) return next(load)
            return true
        }

        private fun finished() {
            // Every stand's last brew calls this, but only the final one gets past this check.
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
                        val taken = take(blocks)
                        Jobs.deliver(player, taken, to)
                        // This adds to the earlier rounds' total, so "all $delivered" covers both.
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
            // The stand is emptied and its potions delivered before the next round's bottles go
            // into the same slots. With no output set, they go to the inventory.
            val potions = take(listOf(load.block))
            Jobs.deliver(player, potions, to ?: Jobs.Output.Inventory, load.block)
            delivered += potions.sumOf { it.amount }
            // Rounds are used in order. This one is removed before its bottles are known to be
            // there.
            val round = load.rest.removeFirst()
            val brews = chains[round.potion]
            val fuel = brews[round.step].from
            val (bottles, from) =
                here().takeReserved(
                    potion(fuel),
                    key(fuel),
                    round.bottles,
                    Jobs.automation.reservations,
                    task.id,
                )
            // The round loads only if nothing was reported missing and there are at least enough
            // bottles. Otherwise whatever was taken goes back to the player at the stand.
            if (from == null && bottles.sumOf { it.amount } >= round.bottles) {
                val inventory = stand(load.block)!!.inventory
                // Stacks are split into single bottles, one per slot from slot 0. For example, one
                // stack of 3 fills slots 0, 1 and 2.
                bottles.flatMap { source -> List(source.amount) { source.clone().apply { amount = 1 } } }
                    .forEachIndexed { slot, bottle -> inventory.setItem(slot, bottle) }
                load.work = round
                // A round can start partway along its chain, so the step comes from the round
                // rather than starting at 0.
                load.step = round.step
                load.rounds += 1
                return feed(load)
            }
            give(player, bottles, at = load.block)
            Jobs.automation.interfered(
                task,
                Jobs.automation.text(
                    task,
                    "automation.reason.taken",
                    "item" to key(fuel),
                    "place" to (from?.chest?.let { "${it.type.key.key} ${it.x} ${it.y} ${it.z}" } ?: "?"),
                ),
            )
            return false
        }

        /** The sources around the player right now. */
        private fun here() = Jobs.automation.settings().let { sources.now(player, it.radius, it.pauseDistance) }
    }
}
