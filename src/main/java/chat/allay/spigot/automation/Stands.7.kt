package chat.allay.spigot.automation

import chat.allay.core.tasks.Task
import chat.allay.core.tools.Brewing
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.entity.Player

object Stands {
    private class Work(
        val potion: Int,
        val step: Int,
        val bottles: Int,
        val standing: Boolean = false,
        val extra: Int = 0
    )

    private class Load(val block: Block, var work: Work, val rest: ArrayDeque<Work>) {
        var step = work.step
        var rounds = 1
    }

    /** Keeps brewing stands running through their chains of brews. */
    private class Job(
        override val task: Task, private val player: Player,
        private val chains: List<List<Brewing.Brew>>,
        private val loads: List<Load>,
        private val sources: Sources,
        val to: Jobs.Output?,
        private var delivered: Int,
        private val synced: MutableSet<Block> = mutableSetOf(),
        private val made: MutableMap<String, Int> = linkedMapOf(),
        private val suspect: MutableSet<Block> = mutableSetOf()
    ) : Jobs.Lasting {

        /** Takes one reagent for the current step from the sources and puts it into the stand. */
        fun feed(load: Load): Boolean {
            val reagent = Material.matchMaterial(chain(load)[load.step].reagent)!!
            val (taken, took) = here().takeReserved(plain(reagent), reagent.key.key, 1,
                Jobs.automation.reservations, task.id)
            // Feeding goes ahead only when nothing failed and something was taken; otherwise the
            // place is shown as "?" when no chest is known.
            if (took == null && taken.isNotEmpty()) {
                val stand = stand(load.block)!!
                val inventory = stand.inventory
                // If the ingredient slot filled meanwhile, the taken reagent goes back to the
                // player rather than being lost.
                if (inventory.ingredient != null) {
                    give(player, taken, block = load.block)
                    Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.changed",
                        "block" to load.block.type.key.key, "x" to load.block.x, "y" to load.block.y, "z" to load.block.z))
                    return false
                }
                inventory.ingredient = taken.first().apply { amount = 1 }
                return true
            }
            Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.taken",
                "item" to reagent.key.key, "place" to (took?.chest?.let { "${it.type.key.key} ${it.x} ${it.y} ${it.z}" } ?: "?")))
            return false
        }

        /** Checks a stand once against its current step, then advances the step or feeds the stand. */
        private fun sync(load: Load): Boolean {
            // The stand is marked synced before the done test, so each stand is synced at most
            // once.
            synced.add(load.block)
            if (done(load)) return true
            val brew = chain(load)[load.step]
            val now = bottles(load.block).filterNotNull().map(::bottle)
            fun changed() {
                Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.changed",
                    "block" to load.block.type.key.key, "x" to load.block.x, "y" to load.block.y, "z" to load.block.z))
            }
            // A bottle count that differs from the work's count is reported as changed before any
            // bottle contents are compared.
            if (now.size != load.work.bottles) return changed().let { false }
            return when {
                // Only when every bottle already holds the step's result does the step advance,
                // and finished() runs only if advance returns true.
                now.all { it == brew.to } -> advance(load).also { if (it) finished() }
                now.all { it == brew.from } -> {
                    val stand = stand(load.block)!!
                    // A filled ingredient slot with untouched bottles is taken as brewing about to
                    // start, so nothing more is fed.
                    if (stand.inventory.ingredient != null) true else feed(load)
                }
                else -> changed().let { false }
            }
        }

        override fun check() {
            for (load in loads) {
                if (done(load)) continue
                // Suspicion is dropped while the block is not loaded, so a stand must be seen idle
                // on two loaded checks to count as changed.
                if (!Jobs.loaded(load.block)) {
                    suspect.remove(load.block)
                    continue
                }
                val stand = stand(load.block) ?: run {
                    Jobs.automation.interfered(task, Jobs.automation.text(task, "automation.reason.broken",
                        "block" to "brewing_stand", "x" to load.block.x, "y" to load.block.y, "z" to load.block.z))
                    // Returning here leaves the remaining loads unchecked on this pass.
                    return
                }
                // A stand's first visit goes through sync instead of the idle test, and continue
                // skips that test until the next check.
                if (load.block !in synced) {
                    if (!sync(load)) return
                    continue
                }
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

        override fun cancel() {
            Jobs.remove(this as Jobs.BlockJob)
        }

        override fun snapshot(): JsonObject = buildJsonObject {
            put("type", "brew"); put("delivered", delivered)
            to?.let { put("to", Jobs.encode(it)) }
            put("chests", buildJsonArray { for (chest in sources.chests) add(chest) })
            put("ender", sources.ender)
            put("made", buildJsonObject { for ((what, n) in made) put(what, n) })
            put("chains", buildJsonArray { for (chain in chains) add(buildJsonArray { for (brew in chain) add(buildJsonObject {
                put("from", "${brew.from.item}:${brew.from.potion}"); put("reagent", brew.reagent); put("to", "${brew.to.item}:${brew.to.potion}") }) }) })
            put("loads", buildJsonArray { for (load in loads) add(buildJsonObject {
                put("at", Blocks.place(load.block)); put("step", load.step); put("rounds", load.rounds)
                put("work", work(load.work))
                put("rest", buildJsonArray { for (next in load.rest) add(work(next)) })
            }) })
        }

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
