package chat.allay.core.tasks

import chat.allay.core.ApiErrorException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * Keeps every player's automation agents on the backend.
 *
 * Saves are batched: a save waits `debounceMs` so several saves in a row leave one request.
 * Send failures retry with backoff. [stop] tries to send whatever is still held before the
 * server stops; a save still unsent when the backend turns out too old is dropped.
 *
 * Backends that answer 404/405 keep no agents at all: the first such answer switches the store
 * off. Every call carries the server id, so one backend keeps the agents of each server apart.
 */
class AgentStore(
    private val backend: () -> Backend,
    private val serverId: String,
    private val scope: CoroutineScope,
    private val log: Logger,
    private val debounceMs: Long = 2_000,
) {

    /** What the store needs of the backend. */
    interface Backend {
        /** The agent snapshots saved for one player on one server. */
        suspend fun agents(owner: String, serverId: String): List<JsonObject>

        /** Sets one player's agent snapshots on one server wholesale. */
        suspend fun saveAgents(owner: String, serverId: String, agents: List<JsonObject>)
    }

    /** Accessed from the calling threads and the debounce coroutines alike. */
    private val pending = ConcurrentHashMap<UUID, List<JsonObject>>()
    private val timers = ConcurrentHashMap<UUID, Job>()
    private val failures = ConcurrentHashMap<UUID, Int>()

    /** One send per player at a time, so an older snapshot never lands after a newer one. */
    private val sending = ConcurrentHashMap<UUID, Mutex>()

    /**
     * Set from the coroutines and read from the callers' threads.
     */
    @Volatile
    private var old = false

    /**
     * The player's agents on this server. Empty for a backend too old to keep agents.
     * Null when they could not be read.
     */
    suspend fun load(owner: UUID): List<JsonObject>? {
        if (old) return emptyList()
        try {
            return backend().agents(owner.toString(), serverId)
        } catch (e: Exception) {
            if (tooOld(e)) return emptyList()
            log.warning("Couldn't load a player's automation agents: ${reason(e)}")
            return null
        }
    }

    /** Saves the agents: batched, sent after the debounce window, retried on failure. */
    fun save(owner: UUID, agents: List<JsonObject>) {
        // Once the backend is known too old, saves are dropped without a request.
        if (old) return
        pending[owner] = agents
        later(owner, debounceMs)
    }

    /**
     * Writes one player's pending agents now on the store's scope, cancelling the player's
     * running timer; returns the job that sends them.
     */
    fun flush(owner: UUID) = scope.launch {
        timers.remove(owner)?.cancel()
        send(owner)
    }

    /**
     * Sends everything still held before the server stops, on a daemon thread joined for at most
     * `millis`: the timers were just cancelled, so nothing else would send these agents. Agents
     * still unsaved after that are reported.
     */
    fun stop(millis: Long) {
        timers.values.forEach { it.cancel() }
        val sender = Thread({
            runBlocking {
                // The keys are copied first because send removes entries while this iterates.
                pending.keys.toList().forEach { send(it) }
            }
        }, "Allay agents")
        // A daemon thread, so a send still hanging after the join times out cannot keep the JVM
        // alive.
        sender.isDaemon = true
        sender.start()
        sender.join(millis)
        if (pending.isNotEmpty()) log.warning(
            "Couldn't save the automation agents of ${pending.size} players before the server stopped; " +
                    "they end with this run",
        )
    }

    /** (Re)starts the player's send timer, replacing one still counting down. */
    private fun later(owner: UUID, millis: Long) {
        timers.put(owner, scope.launch {
            delay(millis)
            // Removed before sending, so a retry that send schedules through later() does not find
            // this running job and cancel it.
            timers.remove(owner)
            send(owner)
        })?.cancel()
    }

    internal suspend fun send(owner: UUID): Unit = sending.computeIfAbsent(owner) { Mutex() }.withLock {
        // Taken out before the request, so a save made meanwhile stays pending for the next send.
        // Nothing pending (already flushed) makes this a no-op.
        val agents = pending.remove(owner) ?: return@withLock
        try {
            backend().saveAgents(owner.toString(), serverId, agents)
            // A success resets the streak, so the next failure warns again and backoff restarts at
            // 4 s.
            failures.remove(owner)
        } catch (e: Exception) {
            if (tooOld(e)) return@withLock
            // A 400 means the backend refused these agents: resending the same snapshot fails
            // the same way, so it is dropped.
            val refused = e is ApiErrorException && e.apiError?.statusCode == 400
            if (refused) {
                log.warning("The backend refused a player's automation agents: ${e.message}")
                return@withLock
            }
            pending.putIfAbsent(owner, agents) // an agent saved meanwhile has already won
            val tries = failures.merge(owner, 1) { a, b -> a + b }!!
            // Only the first failure of a streak is logged.
            if (tries == 1) log.warning("Couldn't save a player's automation agents (${reason(e)}); trying again")
            // Backoff doubles per failure from 4 s and caps at 60 s: tries 1 → 2000 shl 1 = 4000
            // ms, 2 → 8000, 4 → 32000, and 5 and up → 64000, cut to 60000.
            later(owner, minOf(60_000L, 2_000L shl minOf(tries, 5)))
        }
    }

    /** True once the backend keeps no agents (a 404/405), announced only the first time. */
    private fun tooOld(e: Exception): Boolean {
        val status = (e as? ApiErrorException)?.apiError?.statusCode
        if (status != 404 && status != 405) return false
        if (!old) log.info(
            "ℹ️ This backend keeps no automation agents (it needs 6.31): " +
                    "they end when their player leaves or the server stops",
        )
        old = true
        // Held saves are discarded, so stop neither sends nor reports them.
        pending.clear()
        return true
    }

    private fun reason(e: Exception) = (e as? ApiErrorException)?.apiError?.code ?: e.javaClass.simpleName
}
