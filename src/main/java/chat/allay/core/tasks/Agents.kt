package chat.allay.core.tasks

import chat.allay.core.ApiErrorException
import chat.allay.core.Audience
import chat.allay.core.Clicks
import chat.allay.core.Config
import chat.allay.core.Consents
import chat.allay.core.ErrorHandler
import chat.allay.core.Legacy
import chat.allay.core.Locales
import chat.allay.core.Permissions
import chat.allay.core.Platform
import chat.allay.core.PlayerAudience
import chat.allay.core.Protocol
import chat.allay.core.QuotaGate
import chat.allay.core.Retry
import chat.allay.core.Run
import chat.allay.core.Service
import chat.allay.core.Usage
import chat.allay.core.send
import chat.allay.core.tools.Button
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

/**
 * Runs the automation agents: one per task, woken by news, timers and the tick, each speaking to its player
 * through the lines authored here.
 */
class Agents(
    private val platform: Platform,
    private val locales: Locales,
    private val config: () -> Config,
    private val service: () -> Service<*>,
    private val clicks: () -> Clicks,
    private val quota: () -> QuotaGate,
    private val scope: CoroutineScope,
    val world: World,
) {
    /** A running agent's state beside its task. */
    class Agent(val task: Task, val anchor: Protocol.Position) {
        /** True while the player is too far from where the agent started. */
        @Volatile
        var paused = false

        /** Whether this wake asked the player something. */
        @Volatile
        var asked = false

        /** The line this wake said to the player, without colour codes. */
        @Volatile
        var said: String? = null

        /** The wake in flight, cancelled when the task ends. */
        @Volatile
        var run: Run? = null

        /** Work the agent left running in the world. */
        var job: Job? = null

        var plan: Any? = null

        /** True while a consent check is in flight. */
        @Volatile
        var checking = false
    }

    /** The platform's side of automation: what runs in the world between wakes. */
    interface World {
        /** Called on every agents tick with the current time. */
        fun tick(now: Long)

        /** Stops the player's picking for [task], or for all of their tasks when null. */
        fun stopPicking(player: PlayerAudience, task: Task?)

        /** Whether [job] is still running. */
        fun active(job: Job): Boolean

        /** The saved form of [job], or null when it can't be saved. */
        fun snapshot(job: Job): JsonObject?

        /** Rebuilds a saved [job] for [task]; null when it can't go on. */
        fun restore(task: Task, player: PlayerAudience, job: JsonObject): Job?

        /** Lets go of [job] without cancelling it: its task is set aside with it. */
        fun detach(job: Job)

        /** What [job] is doing, for its agent; null when it can't say. */
        fun describe(job: Job): String?

        /** How many of each [needs] item lie around the player for [task]. */
        fun count(task: Task, player: PlayerAudience, needs: List<Need>): Map<String, Int>

        /** The item id a name stands for, or null. */
        fun resolve(item: String): String?

        /** An item id in the player's words. */
        fun itemName(player: PlayerAudience, item: String): String

        /** The places the player picked for [task]. */
        fun picked(task: Task, player: PlayerAudience): List<String>

        /** Where [task] builds, or null when it has no site. */
        fun site(task: Task, player: PlayerAudience): Site?
    }

    /** Where a building agent works: it pauses by its distance from [at] rather than from where it started. */
    data class Site(val at: Protocol.Position)

    /** Work an agent left running, cancelled when the agent ends. */
    interface Job {
        fun cancel()
    }

    val book = TaskBook({ config().automation.maxTasks })

    val reservations = Reservations()

    private val agents = ConcurrentHashMap<String, Agent>()

    /** When each kind's backend was last seen to refuse it, so the next launch of it fails before planning anything. */
    private val unknown = ConcurrentHashMap<Kind, Long>()

    @Volatile
    var consents: (() -> Consents)? = null

    @Volatile
    var usage: Usage? = null

    /** Where the agents are kept to come back after their player left or the server stopped; none keeps them in memory only. */
    @Volatile
    var store: AgentStore? = null

    private var ticker: AutoCloseable? = null

    /** Set in [stop] so no news wakes an agent while the server shuts down; cleared again in [start]. */
    @Volatile
    private var stopping = false

    private fun key(task: Task) = "${task.owner}:${task.id}"

    /**
     * Throws for a task that has ended or was never launched here.
     */
    fun agent(task: Task): Agent = agents[key(task)] ?: throw ToolError("this automation is over")

    /**
     * Lists only tasks that still have a running agent.
     */
    fun agents(player: UUID): List<Agent> = book.of(player).mapNotNull { agents[key(it)] }

    fun title(player: Audience, task: Task) = task.title(locales.of(player).text("automation.title"))

    /** Starts the periodic tick. */
    fun start() {
        stopping = false
        ticker = platform.scheduler.every(20, 20) { tick() }
    }

    /** Stops the tick and ends every agent. */
    fun stop() {
        ticker?.close()
        // Set before the tasks end, so each child's outcome posted to its parent is dropped
        // instead of waking it.
        stopping = true
        // Kept agents are set aside to come back after the restart.
        if (store != null) book.all().map { it.owner }.distinct().forEach(::setAside)
        // An offline owner gets a null reason, so no line is sent to them.
        for (task in book.all()) end(task, platform.player(task.owner)?.let { locales.of(it).text("automation.server_stopping") })
    }

    /** Checks that [task] is of [kind] and that the player may automate it; throws a [ToolError] otherwise. */
    fun require(player: Audience, task: Task, kind: Kind) {
        if (task.kind != kind) throw ToolError(mismatch(task.kind, kind))
        allowed(player, kind)?.let { throw ToolError(it) }
    }

    /** Why a tool of [asked] can't run in an agent of [mine]. */
    private fun mismatch(mine: Kind, asked: Kind) = when {
        asked == Kind.CHESTS && mine == Kind.CRAFTING ->
            "a crafting agent only reads chests: craft takes what it needs from the chests around by itself, so call craft; to move things for the player, start a chests sub-agent with start_task"
        asked == Kind.CHESTS && mine == Kind.BREWING ->
            "a brewing agent only reads chests: brew takes its ingredients, bottles, and fuel from the chests around by itself, so call brew; to move things for the player, start a chests sub-agent with start_task"
        asked == Kind.CHESTS && mine == Kind.FURNACES ->
            "a furnaces agent only reads chests: smelt takes what it cooks and its fuel from the chests around by itself, so call smelt; to move things for the player, start a chests sub-agent with start_task"
        else -> "this is a ${mine.wire} agent; ${asked.wire} needs its own, started with start_task"
    }

    /** Why the player may not automate [kind], or null when they may. */
    fun allowed(player: Audience, kind: Kind): String? = when {
        !config().automation.on(kind) -> "automation of ${kind.wire} is switched off on this server"
        !player.can("allay.automation") || !player.can(Permissions.automation(kind)) ->
            "the player has no permission for automation of ${kind.wire}"
        else -> null
    }

    /** Starts an agent and posts its brief as the first news. */
    fun launch(player: PlayerAudience, kind: Kind, name: String, brief: String, parent: Task?): Task {
        allowed(player, kind)?.let { throw ToolError(it) }
        unknown[kind]?.let {
            // A refusal blocks launches of that kind for ten minutes. After that a launch goes
            // through, and another refusal refreshes the timestamp.
            if (System.currentTimeMillis() - it < UNKNOWN_MS) throw ToolError(unknownKind(kind))
        }
        // Depth counts from 1 for a top-level task. The brief is cut to 2000 characters both here
        // and in the first news.
        val task = book.start(player.uuid, kind, name, brief.take(2000), (parent?.depth ?: 0) + 1, parent?.id)
        agents[key(task)] = Agent(task, player.position)
        say(player, task, locales.of(player).text("automation.started"))
        platform.log.info("⚙️ Automation agent ${task.name} (${task.kind.wire}) started for ${player.name}")
        post(task, brief.take(2000))
        changed(task)
        return task
    }

    /**
     * Adds [message] to the task's inbox and wakes it on the server thread. Nothing happens once the task is
     * done or the agents are stopping.
     */
    fun post(task: Task, message: String) {
        if (task.done || stopping) return
        task.inbox += message
        onMain { wake(task) }
    }

    /** Passes the player's answer to a button back to the agent. */
    fun reply(player: PlayerAudience, id: String, label: String, reply: String) {
        val task = book.find(player.uuid, id)
        if (task == null) {
            locales.of(player).send(player, "automation.gone")
            return
        }
        line(player, task, "automation.replied", "label" to label)
        val text = Task.oneLine(reply)
        // The quoted question is cut to 200 characters.
        val answering = task.question?.let { " (the player's answer to your question “${it.take(200)}”)" } ?: ""
        post(task, "[button] $text$answering")
    }

    /** Ends a task and takes its children with it, because a child outliving its parent has no one to report to. */
    fun end(task: Task, reason: String?, byParent: Boolean = false) {
        val note = reason?.let { "stopped: $it" }
            ?: "stopped (the player left or the server stopped)"
        close(task, reason, note, byParent)
    }

    /**
     * Tears a task and its sub-agents down and, unless the parent ended it, tells the parent what happened
     * with [note] as the outcome.
     */
    private fun close(task: Task, reason: String?, note: String, byParent: Boolean = false) {
        // Returns early on an already-ended task, so recursion through children and repeated ends
        // do nothing twice.
        if (task.done) return
        val agent = agents.remove(key(task))
        book.end(task)
        // Cancel the wake in flight and any work left running.
        agent?.run?.cancel()
        agent?.job?.cancel()
        reservations.release(task.id)
        platform.player(task.owner)?.let {
            world.stopPicking(it, task)
            reason?.let { text -> line(it, task, "automation.stopped", "reason" to text) }
        }
        if (!byParent) tellParent(task, note)
        // The children are closed without byParent, which recurses through every level below.
        book.of(task.owner).filter { it.parent == task.id }.forEach { close(it, reason, note) }
        changed(task)
    }

    /** Ends [task] because something interfered with its work. */
    fun interfered(task: Task, reason: String) {
        val player = platform.player(task.owner)
        // With the owner offline, the task ends without a line.
        if (player == null) {
            end(task, null)
            return
        }
        end(task, locales.of(player).text("automation.interfered", "reason" to reason))
    }

    /** Ends the agent with a goodbye line, takes its sub-agents with it, and reports the summary to its parent. */
    fun finish(player: PlayerAudience, task: Task, summary: String) {
        line(player, task, "automation.finished", "text" to summary)
        platform.log.info("✅ Automation agent ${task.name} finished for ${player.name}")
        val agent = agents.remove(key(task))
        book.end(task)
        // The wake has already ended here, and afterWake cleared run, so only the job needs
        // cancelling.
        agent?.job?.cancel()
        reservations.release(task.id)
        world.stopPicking(player, task)
        tellParent(task, "finished: $summary")
        // Its sub-agents end with it, because they have no one left to report to.
        book.children(task).forEach { end(it, null, byParent = true) }
        changed(task)
    }

    /** What a sub-agent came back with, given to the agent that asked for it. */
    private fun tellParent(task: Task, outcome: String) {
        val id = task.parent ?: return
        val parent = book.find(task.owner, id) ?: return
        post(parent, task.outcome(outcome))
    }

    /** Says [text] to the player in the agent's name, with [buttons] under it when given. */
    fun say(player: PlayerAudience, task: Task, text: String, buttons: List<Button> = emptyList()) {
        line(player, task, "automation.say", "text" to text)
        if (buttons.isNotEmpty()) clicks().show(player, buttons)
        // Kept as plain text, without colour codes.
        agents[key(task)]?.said = Legacy.strip(Legacy.color(text))
    }

    /**
     * Renders a player-visible line in the player's language.
     *
     * The agent's own words ([text]) are spliced in through a placeholder after the catalogue lookup, so they
     * never pass through the template.
     */
    private fun line(player: PlayerAudience, task: Task, key: String, vararg values: Pair<String, Any>) {
        val lang = locales.of(player)
        val said = values.toMap()["text"]?.toString() ?: ""
        // The agent's words are bound as a NUL placeholder and swapped in after the lookup, so
        // braces or keys inside them are never read as template syntax. Every NUL in the rendered
        // line becomes the text, and a template without a text slot drops it. Colour codes are
        // applied to the whole line afterwards, the agent's words included.
        val copy = (listOf("title" to title(player, task)) + values.filter { it.first != "text" } + listOf("text" to "\u0000")).toTypedArray()
        player.send(Legacy.color(lang.text(key, *copy).replace("\u0000", said)))
    }

    /** Cancels every agent the player runs. */
    fun cancel(player: PlayerAudience): Boolean {
        val tasks = book.of(player.uuid)
        tasks.forEach { end(it, locales.of(player).text("automation.cancelled")) }
        // True when at least one agent was running.
        return tasks.isNotEmpty()
    }

    /** Ends the player's agents when they leave, or sets them aside when they are kept. No line is sent since no one is there. */
    fun quit(player: PlayerAudience) {
        if (store != null) setAside(player.uuid)
        book.of(player.uuid).forEach { end(it, null) }
        // Passing null stops picking for any task, including work not tied to one still in the
        // book.
        world.stopPicking(player, null)
    }

    /** Starts the agent's next wake when it has news and nothing holds it back. */
    private fun wake(task: Task) {
        val agent = agents[key(task)] ?: return
        // running keeps one wake per task at a time, and an empty inbox means there is nothing to
        // act on.
        if (task.done || task.running || task.inbox.isEmpty() || agent.paused) return
        // Still backing off from a failed wake.
        if (System.currentTimeMillis() < task.notBefore) return
        val player = platform.player(task.owner)
        if (player == null) {
            end(task, null)
            return
        }
        allowed(player, task.kind)?.let {
            close(task, locales.of(player).text("automation.not_allowed"), "stopped: $it")
            return
        }
        if (!consented(task, agent, player)) return
        val limits = config().automation
        // Wakes are counted before quota is checked, so a task at the limit ends with the
        // too-many-steps line.
        if (task.wakes >= limits.maxWakes) {
            end(task, locales.of(player).text("automation.too_many_steps"))
            return
        }
        if (!quota().allows(player)) {
            // Null reason: the player gets no line, but the parent still hears the note.
            close(task, null, "stopped: ${locales.of(player).text("automation.quota")}")
            return
        }
        val note = task.drain()
        task.wakes++
        task.running = true
        // Kept while the wake runs, so an agent set aside meanwhile resumes with it.
        task.current = note
        task.wakeAt = null
        task.begin(note)
        // Reset what this wake will say or ask.
        agent.asked = false
        agent.said = null
        val loop = Run(
            platform.asker(player, locales.code(player)),
            Run.Mode.TASK,
            locales.of(player),
            config().ui.verbSeconds,
            task = task,
        )
        loop.model = quota().model(player)
        agent.run = loop
        // A wake runs without showing its progress to the player.
        val quiet = object : Service.Listener {}
        scope.launch {
            var error: Exception? = null
            try {
                service().chat(loop, note, quiet)
            } catch (e: Exception) {
                // Cancellation comes from close or stop ending the task. It is not a failure and
                // must not reach ErrorHandler.
                if (e !is CancellationException) error = e
            } finally {
                // Billed and recorded whatever the call's outcome.
                quota().spent(player.uuid, loop.cost)
                usage?.ran(player.uuid, loop, null, null)
                onMain { afterWake(task, player, note, error) }
            }
        }
    }

    /**
     * Whether the player behind [task] agrees to the notice.
     *
     * True when no consent source is set or the owner's answer is already known. Otherwise one check is
     * started, the task is woken again once the player has agreed, and false is returned.
     */
    private fun consented(task: Task, agent: Agent, player: PlayerAudience): Boolean {
        // With no consent source set, every task goes ahead.
        val check = consents?.invoke() ?: return true
        if (check.known(task.owner)) return true
        // One check at a time, so two answers can't race.
        if (agent.checking) return false
        agent.checking = true
        scope.launch {
            val answer = runCatching { check.check(task.owner) }
            onMain {
                agent.checking = false
                val verdict = answer.getOrNull()
                when (verdict) {
                    // UNSUPPORTED counts as agreement. wake repeats every check, so the task still
                    // has to pass the limits and quota.
                    Consents.State.GIVEN, Consents.State.UNSUPPORTED -> wake(task)
                    null -> {
                        val failure = answer.exceptionOrNull()
                        if (failure !is CancellationException) {
                            platform.log.warning(
                                "❌ Automation agent ${task.name} couldn't check the player's consent: " +
                                    ((failure as? ApiErrorException)?.apiError?.code ?: failure?.javaClass?.simpleName),
                            )
                            // A check that yields null without throwing still ends the task,
                            // reported as an IllegalStateException.
                            end(task, ErrorHandler.message(locales.of(player), failure ?: IllegalStateException()))
                        }
                    }
                    else -> for (owned in book.of(task.owner)) close(owned, null, "stopped: the player no longer agrees to Allay's notice")
                }
            }
        }
        return false
    }

    /** Handles the end of a wake on the server thread. */
    private fun afterWake(task: Task, player: PlayerAudience, note: String, failure: Exception?) {
        task.running = false
        task.current = null
        // The task was ended while the wake ran, for example by the player cancelling it.
        if (task.done) return
        val agent = agents[key(task)] ?: return
        agent.run = null
        task.finished?.let {
            finish(player, task, it)
            return
        }
        // A backend that doesn't know this kind yet: remembered for a while so the next launch fails at once.
        if (refusesKind(failure)) {
            unknown[task.kind] = System.currentTimeMillis()
            platform.log.warning(
                "❌ Automation agent ${task.name}: the backend doesn't know agents of kind ${task.kind.wire} " +
                    "yet; update it",
            )
            close(task, locales.of(player).text("automation.unknown_kind"), "stopped: ${unknownKind(task.kind)}")
            return
        }
        // Retried when the backend asks for it, at most three times in a row.
        val asked = Retry.after(failure)
        // A retry the backend asked for puts the drained note back at the front and gives the wake
        // back. That way the failed attempt doesn't count towards maxWakes, and retries caps such
        // attempts at three in a row.
        if (asked != null && task.retries < 3) {
            task.inbox.addFirst(note)
            task.wakes--
            retry(task, asked, "the backend couldn't take the wake ($failure)")
            return
        }
        // A wake that broke off is resumed once before giving up.
        if (failure != null && Retry.broke(failure) && !task.resumed) {
            task.resumed = true
            task.inbox.addFirst(task.resume(note))
            // A resume passes zero as the asked delay and still bumps retries. Unlike the retry
            // above, it keeps the wake it used.
            retry(task, 0, "its wake broke off ($failure)")
            return
        }
        // Reaching this point means neither retry path was taken, so the streak starts over even
        // when the wake failed.
        task.retries = 0
        if (failure != null) {
            platform.log.warning("❌ Automation agent ${task.name} failed: $failure")
            end(task, ErrorHandler.message(locales.of(player), failure))
            return
        }
        task.resumed = false
        // Busy while a job runs or a sub-agent is still there.
        val busy = agent.job?.let { world.active(it) } == true || book.children(task).isNotEmpty()
        // A wake that said, asked and waited for nothing left the player in silence: nudge once, then end.
        if (stuck(
                said = agent.said != null,
                asked = agent.asked,
                waited = task.waited,
                timer = task.wakeAt != null,
                busy = busy,
                question = task.question != null,
                inbox = task.inbox.isNotEmpty(),
            )
        ) {
            if (!task.nudged) {
                task.nudged = true
                // The nudge goes straight into the inbox and wakes inline, because this already
                // runs on the server thread. A second silent wake in a row ends the task.
                task.inbox += SILENT
                wake(task)
                return
            }
            end(task, locales.of(player).text("automation.silent"))
            return
        }
        // Speaking or waiting resets the nudge.
        if (agent.said != null || task.waited) task.nudged = false
        task.settle(agent.said, agent.asked, busy)
        changed(task)
        // News posted while the wake ran was skipped by wake's running check, so it is picked up
        // here.
        if (task.inbox.isNotEmpty()) wake(task)
    }

    private fun retry(task: Task, asked: Long, why: String) {
        task.retries++
        val backoff = Retry.backoff(task.retries, asked)
        // Backoff is in seconds. For example, a backoff of 4 sets notBefore four thousand
        // milliseconds from now.
        task.notBefore = System.currentTimeMillis() + backoff * 1000
        platform.log.info("⏳ Automation agent ${task.name}: $why; trying again in ${backoff} s")
    }

    /** One tick across every running agent: time-outs, pausing by distance, due retries and timers, then the world's turn. */
    private fun tick() {
        val now = System.currentTimeMillis()
        val limits = config().automation
        for (task in book.all()) {
            val agent = agents[key(task)] ?: continue
            val player = platform.player(task.owner) ?: continue
            // For example, maxMinutes of 30 ends a task 1,800,000 ms after it started.
            if (now - task.startedAt > limits.maxMinutes * 60_000L) {
                end(task, locales.of(player).text("automation.timed_out", "minutes" to limits.maxMinutes))
                continue
            }
            val away = away(player.position, world.site(task, player)?.at ?: agent.anchor, task.limits?.pauseDistance ?: limits.pauseDistance)
            // A line is sent only when the state flips. Coming back near the anchor wakes the
            // task, since news queued while paused was held.
            if (away != agent.paused) {
                agent.paused = away
                line(player, task, if (away) "automation.paused" else "automation.resumed")
                if (!away) wake(task)
            }
            // A retry whose back-off is over.
            val earliest = task.notBefore
            // Zero means no back-off is pending. Any past timestamp wakes the task once and clears
            // it, while wake itself refuses until notBefore has passed.
            if (earliest in 1..now) {
                task.notBefore = 0
                wake(task)
            }
            val deadline = task.wakeAt
            // A timer that falls due during a wake is held back until the wake ends, and fires on
            // the next tick after that.
            if (deadline != null && deadline <= now && !task.running) {
                task.wakeAt = null
                post(task, "[timer] the wait is over")
            }
        }
        world.tick(now)
    }

    /** Runs [block] on the server thread. */
    fun later(block: () -> Unit) {
        platform.scheduler.main(block)
    }

    /** Text [key] in the owner's language, or [key] itself when the owner is offline. */
    fun text(task: Task, key: String, vararg values: Pair<String, Any?>): String =
        platform.player(task.owner)?.let { locales.of(it).text(key, *values) } ?: key

    /** The task's state changed: its player's agents are saved. */
    fun changed(task: Task) {
        store?.save(task.owner, book.of(task.owner).mapNotNull(::snapshot))
    }

    /** Saves the owner's agents, then takes them out of the book and the world without ending them. */
    private fun setAside(owner: UUID) {
        val tasks = book.of(owner)
        if (tasks.isNotEmpty()) store?.save(owner, tasks.mapNotNull(::snapshot))
        for (task in tasks) {
            val agent = agents.remove(key(task)) ?: continue
            agent.run?.cancel()
            agent.job?.let(world::detach)
            reservations.release(task.id)
            book.detach(task)
        }
    }

    /** A task with its agent, in the form [revive] reads back. */
    private fun snapshot(task: Task): JsonObject? {
        val agent = agents[key(task)] ?: return null
        return buildJsonObject {
            put("id", task.id); put("name", task.name); put("kind", task.kind.wire); put("depth", task.depth)
            task.parent?.let { put("parent", it) }
            put("brief", task.brief)
            // The time it ran, so time away doesn't count toward maxMinutes.
            put("ran", System.currentTimeMillis() - task.startedAt)
            put("wakes", task.wakes); put("state", task.state.wire)
            task.question?.let { put("question", it) }
            task.wakeAt?.let { put("wake_at", it) }
            task.current?.let { put("current", it) }
            put("ender_chest", task.scope.ender_chest); put("across", task.scope.acrossDimensions)
            putJsonArray("inbox") { task.inbox.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("results") { task.results().forEach { add(JsonPrimitive(it)) } }
            put("holds", buildJsonObject {
                reservations.of(task.id).forEach { (place, items) -> put(place, buildJsonObject { items.forEach { (item, n) -> put(item, n) } }) }
            })
            agent.anchor.let { put("anchor", "${it.world}|${it.dimension}|${it.x}|${it.y}|${it.z}") }
            agent.job?.let { job ->
                world.snapshot(job)?.let { put("job", it) }
                world.describe(job)?.let { put("doing", it) }
            }
        }
    }

    /** Brings back the agents kept for a player who joined. */
    fun join(player: PlayerAudience) {
        val store = store ?: return
        scope.launch {
            val saved = store.load(player.uuid) ?: return@launch
            // A player who left before the answer came keeps her agents for the next join.
            onMain { if (platform.player(player.uuid) != null) saved.forEach { revive(player, it) } }
        }
    }

    private fun revive(player: PlayerAudience, saved: JsonObject) {
        val id = saved.string("id") ?: return
        val kind = Kind.entries.firstOrNull { it.wire == saved.string("kind") } ?: return
        if (book.find(player.uuid, id) != null) return
        val ran = saved["ran"]?.jsonPrimitive?.longOrNull ?: 0
        val task = Task(id, player.uuid, saved.string("name") ?: kind.wire, kind, saved.int("depth") ?: 1, saved.string("parent"),
            saved.string("brief") ?: "", System.currentTimeMillis() - ran)
        task.wakes = saved.int("wakes") ?: 0
        task.state = Task.State.entries.firstOrNull { it.wire == saved.string("state") } ?: Task.State.WORKING
        task.question = saved.string("question")
        task.wakeAt = saved["wake_at"]?.jsonPrimitive?.longOrNull
        task.scope = SourceScope(saved.bool("ender_chest") == true, saved.bool("across") == true)
        (saved["inbox"] as? JsonArray)?.forEach { task.inbox += it.jsonPrimitive.content }
        task.restore((saved["results"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty())
        val anchor = saved.string("anchor")?.split('|')?.takeIf { it.size == 5 }
            ?.let { Protocol.Position(it[2].toInt(), it[3].toInt(), it[4].toInt(), it[1], it[0]) } ?: player.position
        val agent = Agent(book.adopt(task), anchor)
        agents[key(task)] = agent
        (saved["holds"] as? JsonObject)?.forEach { (place, items) ->
            (items as? JsonObject)?.forEach { (item, n) -> reservations.hold(id, place, item, n.jsonPrimitive.int) }
        }
        (saved["job"] as? JsonObject)?.let { job ->
            agent.job = world.restore(task, player, job)
                ?: null.also { task.inbox += "[plugin] the server restarted and your job (${saved.string("doing") ?: "work in the world"}) couldn't go on: read the state again" }
        }
        // A wake the stop broke off resumes.
        if (task.state == Task.State.WORKING) task.inbox.addFirst(task.resume(saved.string("current") ?: ""))
        wake(task)
    }

    /** Runs [block] on the server thread, inline when already there; nothing runs once the plugin is disabled. */
    private fun onMain(block: () -> Unit) {
        if (!platform.enabled) return
        if (platform.scheduler.onMain) block() else platform.scheduler.main(block)
    }

    companion object {
        /**
         * Whether [at] is more than [distance] blocks from [anchor]. Another world or dimension always counts
         * as away.
         */
        fun away(at: Protocol.Position, anchor: Protocol.Position, distance: Int): Boolean {
            if (at.world != anchor.world || at.dimension != anchor.dimension) return true
            val dx = at.x - anchor.x
            val dy = at.y - anchor.y
            val dz = at.z - anchor.z
            // The comparison is strict. With dx 3, dy 4 and dz 0 the distance is 5, which is not
            // away when the limit is 5.
            return sqrt((dx * dx + dy * dy + dz * dz).toDouble()) > distance
        }

        /** Whether a wake ended with nothing said, asked, or pending that would wake the agent again. */
        fun stuck(
            said: Boolean,
            asked: Boolean,
            waited: Boolean,
            timer: Boolean,
            busy: Boolean,
            question: Boolean,
            inbox: Boolean,
        ) = !said && !asked && (!waited || !timer) && !busy && !question && !inbox

        /** The note an agent gets after a wake that went silent. */
        const val SILENT =
            "[plugin] Your last wake ended without say or finish and with nothing to wake " +
                "you (no wait seconds, no job, no sub-agent, no question to the player), " +
                "so the player heard nothing. Tell them in a line what happened and what's missing, " +
                "then end with wait (seconds when something will finish) or finish."

        /** How long a refusal of a kind is remembered. */
        private const val UNKNOWN_MS = 600_000L

        /** What an agent is told when the backend doesn't know [kind]. */
        private fun unknownKind(kind: Kind) =
            "this backend doesn't know agents of kind ${kind.wire} yet; do this part yourself or tell the player an admin can update the backend"

        /** Whether [failure] is the backend refusing the task's kind. */
        fun refusesKind(failure: Throwable?): Boolean {
            val error = (failure as? ApiErrorException)?.apiError ?: return false
            // Some backends reject an unknown kind as a plain bad request that names the task.kind
            // field.
            return error.code == "TASK_KIND_UNKNOWN" ||
                (error.code == "BAD_REQUEST" && error.message.contains("task.kind"))
        }
    }
}
