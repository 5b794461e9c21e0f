package chat.allay.core.tasks

import chat.allay.core.tools.ToolError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Every agent the server is running, grouped by the player who started it. A
 * sub-agent is a [Task] like a scheduled automation, so both live in this one book.
 */
class TaskBook(
    private val maxTasks: () -> Int,
    private val newId: () -> String = ::taskId,
) {
    private val tasks = ConcurrentHashMap<UUID, MutableList<Task>>()

    /**
     * Every id this book has issued or adopted, so none is handed out twice.
     * Ids come from 31 symbols over six characters (~887M).
     */
    private val issued = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * A player keeps one task of each solo kind. All other tasks share an
     * allowance of [maxTasks]; parked tasks take no seat.
     *
     * [parent] is the id of the agent asking to open this one, or null. It only
     * shapes the refusal: "wait for your sub-agent" is an instruction the agent
     * can follow; the bare count is not.
     */
    fun start(owner: UUID, kind: Kind, name: String, brief: String, depth: Int, parent: String?, now: Long = System.currentTimeMillis()): Task {
        // Depths 0 to 2 may start another; depth 3 and up are refused.
        if (depth > MAX_DEPTH) throw ToolError("an agent this deep may not start another; do it yourself")
        val list = tasks.computeIfAbsent(owner) { mutableListOf() }
        // Check and insert under the list's own monitor: two concurrent spawn calls
        // must not both see the last free seat.
        synchronized(list) {
            // Done tasks are pruned first, so a finished task frees its seat before the count
            // below.
            list.removeIf { it.done }
            if (kind.solo) {
                list.firstOrNull { it.kind == kind }?.let {
                    throw ToolError(
                        "the player has a ${kind.wire} agent already, «${it.name}» (${it.id})" +
                            ": one at a time; message it, or cancel it first",
                    )
                }
                // issued.add is false for an id seen before, so this keeps drawing until the id is
                // new, and reserves it in the same step.
                val id = generateSequence(newId).first { issued.add(it) }
                // Trimmed and cut to 40 characters; a blank name falls back to the kind's wire
                // name.
                val clean = name.trim().take(40).ifEmpty { kind.wire }
                return Task(id, owner, clean, kind, depth, parent, brief, now)
                    .also { list.add(it) }
            }
            // Parked tasks and solo kinds hold no seat.
            val running = list.filter { it.parked == null && !it.kind.solo }
            // maxTasks is read on every call, so a changed allowance applies to the next start; at
            // 0 every seated start is refused.
            if (running.size >= maxTasks()) {
                // Tell a full allowance apart from one still held by the caller's
                // own sub-agent.
                val mine = running.filter { parent != null && it.parent == parent }
                throw ToolError(
                    if (mine.isNotEmpty()) {
                        "the player may run ${maxTasks()} automations at once, and your sub-agent " +
                            mine.joinToString { "«${it.name}» (${it.id})" } + " still runs" +
                            ": wait for its [sub-agent] report, then start this one, or do this part yourself"
                    } else {
                        "the player already has ${running.size} automations running, the most" +
                            " this server allows; wait for one to finish or cancel one"
                    },
                )
            }
            // Same draw as the solo branch: ids are unique across solo and seated tasks alike.
            val id = generateSequence(newId).first { issued.add(it) }
            val clean = name.trim().take(40).ifEmpty { kind.wire }
            return Task(id, owner, clean, kind, depth, parent, brief, now)
                .also { list.add(it) }
        }
    }

    /**
     * Put a task built elsewhere into the book, keeping its id. It takes no seat
     * and skips the depth check; a task already there with the same id is replaced.
     */
    fun adopt(task: Task): Task {
        // Reserve the id so start() never hands it out again.
        issued.add(task.id)
        val list = tasks.computeIfAbsent(task.owner) { mutableListOf() }
        synchronized(list) {
            list.removeIf { it.done || it.id == task.id }
            list.add(task)
        }
        return task
    }

    /** Remove a task from the book without ending it. */
    fun detach(task: Task) {
        tasks[task.owner]?.let { list -> synchronized(list) { list.remove(task) } }
    }

    fun of(owner: UUID): List<Task> =
        tasks[owner]?.let { list -> synchronized(list) { list.filter { !it.done } } } ?: emptyList()

    /**
     * Trimmed, case-insensitive match, so a player retyping "K7M2QZ " finds "k7m2qz".
     */
    fun find(owner: UUID, id: String): Task? =
        of(owner).find { it.id.equals(id.trim(), ignoreCase = true) }

    /** Live tasks across every player. */
    fun all(): List<Task> =
        tasks.values.flatMap { list -> synchronized(list) { list.filter { !it.done } } }

    /** The tasks this one started. */
    fun children(task: Task): List<Task> = of(task.owner).filter { it.parent == task.id }

    /** Mark the task done and remove it from the book. */
    fun end(task: Task) {
        // Marking DONE first hides the task from of() and all() even before it leaves the list.
        task.state = Task.State.DONE
        tasks[task.owner]?.let { list -> synchronized(list) { list.remove(task) } }
    }

    companion object {
        /** The deepest an agent may be and still start another. */
        const val MAX_DEPTH = 2

        /** Short enough to say back to a player; unambiguous, case-insensitive typing. */
        private const val ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

        /**
         * 31^6 = 887,503,681 possible ids.
         */
        fun taskId(): String = (1..6).map { ALPHABET.random() }.joinToString("")
    }
}
