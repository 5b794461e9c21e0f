/*
 * Builds the tools that start, message and cancel agents and those an agent calls during its own
 * run, each through PickTools.tool, and gathers them in `all`. The three management tools find
 * their target through `reach`, so an agent only touches its own sub-agents while the player
 * reaches all of theirs; the run tools first require a running task. Most run tools change state
 * on the Task (asked, waited, wakeAt, finished, scope) and return a note telling the agent to end
 * its wake. `wait_for_items` also registers a `Waiting` job, whose `check` posts a "[job] items
 * ready" message once the counts are met.
 */
package chat.allay.spigot.automation

import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Need
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Button
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import chat.allay.spigot.audience
import chat.allay.spigot.tools.ToolContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import org.bukkit.entity.Player

/**
 * The tools that start, message and cancel agents, and those an agent uses in its own run: [say], [wait],
 * [finish], [wait_for_items][waitForItems] and [sources].
 */
object TaskTools {

    /** The most answer buttons a line of an agent carries. */
    private const val MAX_OPTIONS = 4

    /**
     * The name falls back to the kind's wire word; passing context.task as the parent makes the
     * new task a sub-agent when it is started from inside an agent's run.
     */
    private val start = PickTools.tool("start_task") { context, player, args ->
        val kind = Kind.parse(args.string("kind"))
        val brief = args.string("brief") ?: throw ToolError("brief is required: everything the agent must know, in full")
        // A task started from an agent's run is its sub-agent and reports back to it.
        val task = context.features.automation.launch(player, kind, args.string("name") ?: kind.wire, brief, context.task)
        ToolOutput(
            buildJsonObject {
                put("id", task.id); put("name", task.name); put("kind", kind.wire)
                // The note steers the caller: a parent agent is told to wait for the report, and
                // the player's main ask is told how to reach the independent agent later.
                put("note", if (context.task != null) "it reports back as a [sub-agent] message: wait for it"
                    else "it works on its own and talks to the player itself; reach it with message_task or cancel_task and its id")
            },
            context.lang.text("summary.task_started", "name" to task.name),
        )
    }

    private val message = PickTools.tool("message_task") { context, player, args ->
        val text = args.string("message") ?: throw ToolError("message is required")
        val task = reach(context, player, args.string("id"))
        // The player's words come through the main ask; an agent speaks to its own sub-agent.
        context.features.automation.post(task, (if (context.task == null) "[player] " else "[parent] ") + Task.oneLine(text).take(Task.MESSAGE_LIMIT))
        ToolOutput(buildJsonObject { put("sent", task.id) }, context.lang.text("summary.task_messaged", "name" to task.name))
    }

    private val cancel = PickTools.tool("cancel_task") { context, player, args ->
        val automation = context.features.automation
        val task = reach(context, player, args.string("id"))
        // The agent that cancels its own sub-agent needs no report of it.
        automation.end(task, automation.text(task, "automation.cancelled"), byParent = context.task != null)
        ToolOutput(buildJsonObject { put("cancelled", task.id) }, context.lang.text("summary.task_cancelled", "name" to task.name))
    }

    /** The task [id] names among those the caller may reach: an agent its sub-agents, the player all of theirs. */
    private fun reach(context: ToolContext, player: Player, id: String?): Task {
        val book = context.features.automation.book
        // An agent only sees its own children, and the player's main ask sees every task of the
        // player.
        val tasks = context.task?.let(book::children) ?: book.of(player.uniqueId)
        // Ids match without regard to case; with no id the call only succeeds when exactly one
        // task is running. For example, two running tasks and no id give "say which agent;
        // running: «a» (…), «b» (…)".
        val named = if (id != null) tasks.firstOrNull { it.id.equals(id, ignoreCase = true) } else tasks.singleOrNull()
        return named ?: throw ToolError(
            if (tasks.isEmpty()) "no agent is running here"
            else "${if (id != null) "no agent $id" else "say which agent"}; running: " +
                tasks.joinToString { "«${it.name}» (${it.kind.wire}, ${it.id})" },
        )
    }

    private val say = PickTools.tool("say") { context, player, args ->
        val task = context.requireTask()
        val automation = context.features.automation
        val text = args.string("text") ?: throw ToolError("text is required")
        // Only string elements count: others and JSON nulls drop out, and each text is trimmed and
        // cut to 40 characters, with empties dropped. Duplicates are then removed case-sensitively
        // and at most four are kept, so [" Yes ", "Yes", "", "no"] gives Yes and no.
        val options = (args["options"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.take(40)?.ifEmpty { null } }
            .orEmpty().distinct().take(MAX_OPTIONS)
        // Each option becomes a reply button carrying its own text and the task id, so a click can
        // be routed back to this agent.
        automation.say(player, task, text.take(Task.MESSAGE_LIMIT), options.map { Button.Reply(it, task.id, it) })
        // A line with answers to click asks the player.
        if (options.isNotEmpty()) automation.agent(task).asked = true
        ToolOutput(
            buildJsonObject {
                put("said", true)
                if (options.isNotEmpty()) put("note", "wait now; you wake with the player's choice as a [button] message")
            },
            context.lang.text("summary.said"),
        )
    }

    private val wait = PickTools.tool("wait") { context, _, args ->
        val task = context.requireTask()
        // A wait ends with the agent's time at the latest.
        val seconds = args.int("seconds")?.coerceIn(1, context.features.config().automation.maxMinutes * 60)
        task.waited = true
        // A null here clears any earlier timer, so a wait without seconds wakes only on news.
        task.wakeAt = seconds?.let { System.currentTimeMillis() + it * 1000L }
        ToolOutput(
            buildJsonObject {
                put("waiting", true)
                put("note", if (seconds != null) "end this wake now; you wake with [timer] after $seconds s, or sooner with news"
                    else "end this wake now; you wake with the next news (the player, a job or a sub-agent)")
            },
            context.lang.text("summary.waiting"),
        )
    }

    private val finish = PickTools.tool("finish") { context, _, args ->
        val task = context.requireTask()
        val summary = args.string("summary") ?: throw ToolError("summary is required: what was done, in a line for the player")
        // The agent ends once this wake is over, with the summary as its goodbye.
        task.finished = Task.oneLine(summary).take(500)
        ToolOutput(buildJsonObject { put("finished", true) }, context.lang.text("summary.task_finished"))
    }

    private val waitForItems = PickTools.tool("wait_for_items") { context, player, args ->
        val task = context.requireTask()
        val automation = context.features.automation
        val world = automation.agents.world
        // Accepts either an "items" array of objects (non-objects dropped) or a single item given
        // directly on the arguments; if neither yields anything the call fails.
        val asked = (args["items"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?: listOf(args).filter { it.string("item") != null }
        if (asked.isEmpty()) throw ToolError("items is required: [{\"item\": …, \"count\": …}]")
        val needs = asked.map {
            val name = it.string("item") ?: throw ToolError("each item needs item")
            // A missing count means one; the count is clamped to 1..Crafting.MAX_COUNT, and an
            // unknown item name fails the whole call before anything is counted.
            Need(world.resolve(name) ?: throw ToolError("there is no item called $name"), (it.int("count") ?: 1).coerceIn(1, Crafting.MAX_COUNT))
        }
        val have = world.count(task, player.audience, needs)
        val short = needs.filter { (have[it.item] ?: 0) < it.count }
        val agent = automation.agent(task)
        if (short.isNotEmpty()) {
            // One job per agent: an active one refuses the wait, while an ended one is simply
            // replaced on the next line.
            if (agent.job?.let(Jobs::active) == true) throw ToolError("this task runs a job; wait for it first")
            Waiting(task, player, needs).also { agent.job = it; Jobs.add(it) }
            task.waited = true
            // The timer uses the same clamp as `wait`, but reads the limit from
            // automation.settings() rather than the config.
            args.int("seconds")?.let { task.wakeAt = System.currentTimeMillis() + it.coerceIn(1, automation.settings().maxMinutes * 60) * 1000L }
        }
        ToolOutput(
            buildJsonObject {
                // When nothing is short no job is registered and the agent can go on in the same
                // wake.
                put("ready", short.isEmpty())
                put("have", buildJsonObject { needs.forEach { put(it.item, have[it.item] ?: 0) } })
                if (short.isNotEmpty()) put("note", "end this wake now; you wake with [job] items ready once the player and the chests around hold them")
            },
            context.lang.text(if (short.isEmpty()) "summary.items_ready" else "summary.items_waiting", "count" to short.size),
        )
    }

    /** Watches the sources around the player until they hold [needs], then wakes the agent. */
    private class Waiting(override val task: Task, val player: Player, val needs: List<Need>) : Jobs.BlockJob {
        /**
         * This job watches counts rather than blocks, so it ties up none.
         */
        override val blocks: Collection<org.bukkit.block.Block> = emptyList()

        override fun check() {
            // While the player is away the check returns early and the job stays registered.
            if (!present(player)) return
            val automation = Jobs.automation
            val have = automation.agents.world.count(task, player.audience, needs)
            if (needs.any { (have[it.item] ?: 0) < it.count }) return
            // The job is removed before the message is posted, so the wake-up is sent once.
            Jobs.remove(this)
            val what = needs.joinToString { "${it.count} × ${automation.itemName(player, it.item)}" }
            task.report("the items were there: $what")
            automation.post(task, "[job] items ready: $what")
        }

        override fun cancel() = Jobs.remove(this)
    }

    private val sources = PickTools.tool("sources") { context, player, args ->
        val task = context.requireTask()
        val automation = context.features.automation
        // Only the player can allow their ender chest: the agent asks them first.
        args.bool("ender_chest")?.takeIf { it != task.scope.ender_chest }?.let {
            task.scope = task.scope.copy(ender_chest = it)
            automation.changed(task)
        }
        val radius = automation.settings().radius
        val found = Sources.around(player, radius, task.scope)
        ToolOutput(
            buildJsonObject {
                put("sources", buildJsonArray {
                    for (source in found.list) add(buildJsonObject {
                        put("place", source.place)
                        source.chest?.let { put("x", it.x); put("y", it.y); put("z", it.z); put("type", it.type.key.key) }
                        // items sums stack sizes over all slots; free_slots counts empty or air
                        // slots.
                        put("items", source.slots().sumOf { it?.amount ?: 0 })
                        put("free_slots", source.slots().count { it == null || it.type.isAir })
                    })
                })
                put("ender_chest", task.scope.ender_chest)
                if (task.scope.ender_chest && !found.ender) put("note", "no ender chest within $radius blocks: the player's counts only beside one")
                // The summary counts one entry fewer than the list, so a list of one means no
                // chest was found, and unreached adds a hint about storage out of reach.
                if (found.list.size == 1) unreached(player, radius, "usable chests") { Blocks.storage(it.type) }
            },
            context.lang.text("summary.containers", "count" to found.list.size - 1),
        )
    }

    val all: List<ClientTool<ToolContext>> = listOf(start, message, cancel, say, wait, finish, waitForItems, sources)
}
