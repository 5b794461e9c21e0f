package chat.allay.spigot.automation

import chat.allay.core.tasks.Kind
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import chat.allay.spigot.tools.BrewingRecipes
import chat.allay.spigot.tools.Marks
import chat.allay.spigot.tools.ToolContext
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

/** Brewing with the stands near the player. */
object Stands {
    /** Matches water bottles. */
    private val water: (ItemStack) -> Boolean = potion(Brewing.WATER)

    /**
     * The "brew" tool: scans the nearby stands, starts a brewing job, reports
     * the running job, or collects the potions from the stands.
     */
    val tool = object : ClientTool<ToolContext> {
        override val name = "brew"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val player = context.requirePlayer()
            val task = context.requireTask()
            val automation = context.features.automation
            val settings = automation.settings()
            val lang = context.lang

            // This check runs before the action is read, so every action, including an unknown
            // one, passes through it first.
            automation.require(player, task, Kind.BREWING)
            // Lowercased so "Scan" and "scan" match. A missing action reaches the else branch and
            // is reported as "null".
            return when (val action = args.string("action")?.lowercase()) {
                "scan" -> {
                    val what = args.string("potion")
                    // There is only a target chain when a potion is named. Without one, every
                    // usable stand is green and no fit is checked.
                    val chain = if (what != null) {
                        val (brews, target) = BrewingRecipes.target(player.server, what, args.string("form"))
                        Brewing.chain(brews, target)
                            ?: throw ToolError("the brewing stand can't make ${target.item} of ${target.potion}")
                    } else null
                    val marks = ArrayList<Marks.Mark>()
                    val stands = buildJsonArray {
                        for (block in Blocks.near(player.location, settings.radius) { it.type == Material.BREWING_STAND }) {
                            val stand = stand(block) ?: continue
                            val blocked = blocked(player, block, settings.radius, settings.lineOfSight)
                            // A stand holding nothing reads as (null, 0).
                            val (item, amount) = held(block) ?: (null to 0)
                            // This is the chain index at which the stand's current contents can
                            // continue. It is null when no chain is set or the contents do not
                            // fit.
                            val at = chain?.let { fit(item, it) }
                            // Green needs both a free, reachable stand and contents that fit the
                            // target chain (or no target at all).
                            marks.add(Marks.Mark(block, hue = if (blocked == null && (chain == null || at != null)) Marks.Hue.GREEN else Marks.Hue.RED))
                            add(buildJsonObject {
                                put("x", block.x); put("y", block.y); put("z", block.z)
                                putJsonArray("bottles") {
                                    for (held in bottles(block)) add(bottle(held)?.let { "${it.item} ${it.potion}" } ?: held?.type?.key?.key ?: "empty")
                                }
                                put("fuel", fuel(stand))
                                // Reasons beginning with "busy" go under "busy"; every other
                                // reason goes under "unsuitable".
                                if (blocked != null) put(if (blocked.startsWith("busy")) "busy" else "unsuitable", blocked)
                                else if (chain != null && at == null) put("unsuitable", mismatch(item!!, amount, listOf(chain)))
                                else at?.let { put("starts_at_step", it + 1) }
                            })
                        }
                    }
                    if (marks.isNotEmpty()) Marks.show(context.plugin, player, marks, context.features.config().tools.marksSeconds)
                    val sources = Sources.around(player, settings.radius, task.scope)
                    ToolOutput(
                        buildJsonObject {
                            put("stands", stands)
                            put("note", "green glow: usable; red: busy or not fit; the player sees it")
                            // This runs only when the scan found no stand in range.
                            if (stands.isEmpty()) unreached(player, settings.radius, "brewing stands") { it.type == Material.BREWING_STAND }
                            put("at_hand", buildJsonObject {
                                put("water_bottles", sources.count(water))
                                put("glass_bottles", sources.count(plain(Material.GLASS_BOTTLE)))
                                put("blaze_powder", sources.count(plain(Material.BLAZE_POWDER)))
                                put("blaze_rod", sources.count(plain(Material.BLAZE_ROD)))
                                // Reagent counts are given only for the target's chain. Each
                                // reagent is counted once, and ids that match no Material are
                                // skipped.
                                chain?.map { it.reagent }?.distinct()?.forEach { id ->
                                    val item = Material.matchMaterial(id) ?: return@forEach
                                    put(id, sources.count(plain(item)))
                                }
                            })
                            put("water_near", Water.near(player) != null)
                            if (chain != null) put("steps", buildJsonArray {
                                for (brew in chain) add("${brew.from.potion} + ${brew.reagent} → ${brew.to.item} ${brew.to.potion}")
                            })
                            Jobs.saved(player, Kind.BREWING, context.features.settings)?.let { put("player_output", it) }
                        },
                        lang.text("summary.stands", "count" to stands.size),
                    )
                }

                "start" -> start(context, player, task, args)

                "status" -> {
                    // A job of another kind on this task counts as no brewing job.
                    val job = automation.agent(task).job as? Job
                        ?: throw ToolError("no brewing running for this task")
                    ToolOutput(
                        buildJsonObject {
                            putJsonArray("stands") {
                                for (load in job.loads) add(buildJsonObject {
                                    put("x", load.block.x); put("y", load.block.y); put("z", load.block.z)
                                    job.chain(load).last().to.let { made ->
                                        put("potion", made.potion)
                                        if (made.item != "potion") put("form", made.item)
                                    }
                                    put("bottles", load.work.bottles)
                                    // step is 0-based and can pass the last step once a stand is
                                    // finished. Capping keeps a 3-step chain at "3 of 3" rather
                                    // than "4 of 3".
                                    put("step", minOf(load.step + 1, job.chain(load).size))
                                    put("steps", job.chain(load).size)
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
                    // remember applies only when it is explicitly true. No usable target means the
                    // player has to be asked.
                    val to = Jobs.target(player, args["to"], Kind.BREWING, context.features.settings, args.bool("remember") == true)
                        ?: throw ToolError("to is required: \"inventory\", \"auto\", or chests; ask the player")
                    val job = automation.agent(task).job as? Job
                    // Stands named in args take precedence. Only when none are given does this
                    // fall back to the job's stands.
                    val targets = Blocks.list(player, args["stands"], settings.radius)
                        .ifEmpty { job?.blocks?.toList().orEmpty() }
                    if (targets.isEmpty()) throw ToolError("which stands? pass stands")
                    // Taking potions mid-brew would pull bottles out of a running job.
                    if (job != null && Jobs.active(job)) throw ToolError("still brewing; wait for the job to end")
                    // This is checked before anything is taken, so items never leave the stands
                    // with nobody to receive them.
                    if (!present(player)) throw ToolError("the player is dead or away; collect once they're back")
                    // Every stand is checked before any is emptied, so one unusable stand leaves
                    // all of them untouched.
                    for (block in targets) {
                        (Blocks.unusable(player, block, settings.radius, settings.lineOfSight)
                            ?: Blocks.Unfit.BUSY.takeIf { Jobs.busy(block, task) })?.let {
                            throw ToolError("the stand at ${block.x} ${block.y} ${block.z} can't be used: ${it.model}")
                        }
                    }
                    val items = take(targets)
                    Jobs.deliver(player, items, to)
                    // Nothing is reported when the stands were empty, but the reply still returns
                    // a count of 0.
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
}
