package chat.allay.core

import chat.allay.core.tools.Death
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Logger

/**
 * Keeps each player's Allay state (time zone, settings and goals) and the deaths waiting for the backend, and sends
 * them to the backend only for players who have agreed.
 *
 * A change is sent once it has waited [debounceMs], when the player quits, and when the server stops. What is still
 * unsent after [stop] is sealed in the [spool] and sent with the next [start].
 */
class PlayerData(
    private val backend: Backend,
    private val scope: CoroutineScope,
    private val spool: Spool?,
    private val log: Logger,
    /** Whether Allay may store this player's data. */
    internal val agreed: suspend (UUID) -> Boolean,
    /** Whether the player has agreed, answered without suspending. */
    private val agreedNow: (UUID) -> Boolean,
    /** Whether the player is still on the server. */
    private val online: (UUID) -> Boolean,
    private val debounceMs: Long = 3000L,
) {
    /** Called with the player's state once what the backend has saved for her has been loaded. */
    var loaded: (UUID, PlayerState) -> Unit = { _, _ -> }

    private val states = ConcurrentHashMap<UUID, PlayerState>()

    /** Players with changes that haven't been sent yet. */
    private val dirty = ConcurrentHashMap.newKeySet<UUID>()

    /** Players whose changes are on their way to the backend. */
    private val sending = ConcurrentHashMap.newKeySet<UUID>()

    /** Players the backend has already answered about: their state in the map includes what the backend had. */
    private val fetched = ConcurrentHashMap.newKeySet<UUID>()
    private val deaths = ConcurrentLinkedQueue<Pair<UUID, Death>>()
    private val timers = ConcurrentHashMap<UUID, Job>()

    /** Lets only one drain send deaths at a time. */
    private val draining = Mutex()

    /** The retry after a failed send, and the wait before it: 30 s at first, doubling with each failure up to
     * 10 min. */
    @Volatile private var retry: Job? = null
    @Volatile private var pause = FIRST_PAUSE_MS

    /** Set once the backend answered 404 or 405: it keeps no player data, so nothing more is fetched or sent. */
    @Volatile var old = false
        private set

    /**
     * A player with no state gets defaults, which aren't stored.
     */
    fun of(uuid: UUID): PlayerState = states[uuid] ?: PlayerState()

    /** Applies [change] to the player's state and schedules sending the result. */
    fun update(uuid: UUID, change: (PlayerState) -> PlayerState): PlayerState {
        // The change runs inside compute, so two updates of the same player apply one after the
        // other and neither is lost.
        val state = states.compute(uuid) { _, state -> change(state ?: PlayerState()) }!!
        dirty += uuid
        later(uuid)
        return state
    }

    /** Every player state held in memory. */
    fun all(): Collection<PlayerState> = states.values

    /** Fetches the data saved for the player, if she has agreed. */
    fun join(uuid: UUID): Job = scope.launch { load(uuid) }

    /** Fetches the data saved for the player once she has agreed, and sends what she changed before. */
    fun consented(uuid: UUID): Job = scope.launch {
        load(uuid)
        if (uuid in dirty) send(uuid)
    }

    /** Whether the backend was asked and answered; unsent local changes are merged over what it has. */
    private suspend fun load(uuid: UUID): Boolean {
        if (old || !safely { agreed(uuid) }) return false

        val remote = try {
            backend.state(uuid.toString())
        } catch (error: Exception) {
            if (!tooOld(error)) log.warning("Couldn't load a player's Allay data: ${reason(error)}")
            return false
        }
        fetched += uuid
        // Nothing saved yet: the local state stays, and the player still counts as fetched, so
        // send won't ask again.
        remote ?: return true
        // Local changes win only while they are unsent; otherwise the backend's state replaces
        // what is in memory.
        val state = states.compute(uuid) { _, local ->
            if (local != null && uuid in dirty) merge(local, remote) else remote
        }!!
        loaded(uuid, state)
        return true
    }

    /** Keeps the local values and fills in the missing ones from the backend. */
    private fun merge(local: PlayerState, remote: PlayerState) = PlayerState(
        timezone = local.timezone ?: remote.timezone,
        settings = local.settings ?: remote.settings,
        goals = local.goals ?: remote.goals,
    )

    /** Sends the player's changes and then drops her data from memory, unless she is back or it still has to be
     * sent. */
    fun quit(uuid: UUID): Job = scope.launch {
        // The timer is no longer needed, since the changes are sent now.
        timers.remove(uuid)?.cancel()
        val sent = send(uuid)
        // Back already: her data stays.
        if (online(uuid)) return@launch
        // Unsent changes are kept for the retry while she still agrees.
        if (!sent && safely { agreed(uuid) }) return@launch
        dirty -= uuid
        fetched -= uuid
        states -= uuid
    }

    /** Queues the death for the backend. */
    fun died(uuid: UUID, death: Death) {
        deaths += uuid to death
        scope.launch { drain() }
    }

    /** Drops everything held about the player, queued deaths included. */
    fun forget(uuid: UUID) {
        timers.remove(uuid)?.cancel()
        dirty -= uuid
        fetched -= uuid
        states -= uuid
        deaths.removeIf { it.first == uuid }
    }

    /** Takes up what was left in the spool when the server last stopped, and sends it. */
    fun start() {
        val pending = spool?.read() ?: return
        // Ids that don't parse as UUIDs are skipped.
        for ((id, state) in pending.states) runCatching { UUID.fromString(id) }.onSuccess {
            // Newer than what the backend has, so it's sent as it is, without fetching first.
            states.putIfAbsent(it, state)
            // Marked fetched so send doesn't load first and merge the backend's older state over
            // it.
            fetched += it
            dirty += it
        }
        for (entry in pending.deaths) {
            runCatching { UUID.fromString(entry.user_id) }.getOrNull()
                ?.let { deaths += it to entry.death }
        }
        // Deleted once read, so the same changes aren't taken up again at a later start.
        spool.delete()
        scope.launch { flush() }
    }

    /**
     * Sends what it can within [millis], then keeps what is left of players who agreed in the spool until the next
     * start.
     */
    fun stop(millis: Long) {
        timers.values.forEach { it.cancel() }
        retry?.cancel()
        // A thread of its own, so the wait is bounded by millis even while a request hangs.
        val sender = Thread({ runBlocking { flush() } }, "Allay player data")
        sender.isDaemon = true
        sender.start()
        // Waits at most millis; a millis of 0 waits until the flush ends. As a daemon, the thread
        // never keeps the JVM from exiting.
        sender.join(millis)

        // stop doesn't suspend, so only the answer available without suspending decides what is
        // kept. A change still on its way is kept too, since its request may never end.
        val unsent = (dirty + sending).filter(agreedNow).associate { it.toString() to of(it) }
        val waiting = deaths.filter { agreedNow(it.first) }.map { Spool.Entry(it.first.toString(), it.second) }
        // Nothing left, so no spool is written.
        if (unsent.isEmpty() && waiting.isEmpty()) return
        // Without a spool there is no key to seal what's left with.
        val spool = spool ?: run {
            log.warning(
                "Couldn't send ${unsent.size + waiting.size} changes of players' Allay data, and without a license " +
                        "or server.token there is no key to keep them until the next start"
            )
            return
        }
        spool.write(Spool.Pending(unsent, waiting))
        log.info("Keeping ${unsent.size + waiting.size} unsent changes of players' Allay data, sealed, until the next start")
    }

    private fun later(uuid: UUID) {
        timers.put(
            uuid,
            scope.launch {
                delay(debounceMs)
                timers.remove(uuid)
                send(uuid)
            }
        )?.cancel()
    }

    private suspend fun flush() {
        for (uuid in dirty.toList()) send(uuid)
        drain()
    }

    private suspend fun send(uuid: UUID): Boolean {
        // Nothing unsent counts as sent.
        if (uuid !in dirty) return true
        if (old || !safely { agreed(uuid) }) return false

        // Not fetched yet: load first, so what the backend has isn't overwritten.
        if (uuid !in fetched && !load(uuid)) return false
        val state = of(uuid)
        // Cleared before the request, so a change made while it runs marks the player again and is
        // sent by the next send; a failed request marks her again too.
        dirty -= uuid
        sending += uuid
        try {
            backend.saveState(uuid.toString(), state)
        } catch (error: Exception) {
            dirty += uuid
            if (!tooOld(error)) failed(error)
            return false
        } finally {
            sending -= uuid
        }
        // Sent: the player's data leaves memory once she is gone and nothing new is waiting.
        return try {
            // Any success starts the backoff again at 30 s.
            pause = FIRST_PAUSE_MS
            if (uuid !in dirty && !online(uuid)) {
                fetched -= uuid
                states -= uuid
            }
            true
        } catch (error: Exception) {
            dirty += uuid
            if (!tooOld(error)) failed(error)
            false
        }
    }

    private suspend fun drain(): Unit = draining.withLock {
        while (true) {
            // The death leaves the queue only after it was sent or dropped, so deaths go out in
            // order and a failed one is first at the retry.
            val (uuid, death) = deaths.peek() ?: return
            // Checked on every turn, so once the backend turns out old, the rest stays queued.
            if (old) return
            // No longer agreed: the death is dropped.
            if (!safely { agreed(uuid) }) {
                deaths.poll()
                continue
            }
            try {
                backend.death(uuid.toString(), death)
                deaths.poll()
                pause = FIRST_PAUSE_MS
            } catch (error: Exception) {
                // Left in the queue for the retry.
                if (!tooOld(error)) failed(error)
                return
            }
        }
    }

    private fun failed(error: Exception) {
        // Only one retry is pending at a time; further failures meanwhile just wait for it.
        if (retry?.isActive == true) return

        log.warning("Couldn't send players' Allay data to the backend (${reason(error)}); trying again in ${pause / 1000} s")
        val wait = pause
        // The wait doubles per failure: 30, 60, 120, 240, 480, then 600 s at most.
        pause = (pause * 2).coerceAtMost(LAST_PAUSE_MS)
        retry = scope.launch {
            delay(wait)
            // Cleared before the flush, so a failure in it schedules the next retry.
            retry = null
            flush()
        }
    }

    /** Whether the error means the backend is too old to keep player data. */
    private fun tooOld(error: Exception): Boolean {
        // Errors that aren't API errors, or carry no status, never count as an old backend.
        if ((error as? ApiErrorException)?.apiError?.statusCode !in OLD_BACKEND) return false

        if (!old)
            log.warning(
                "The backend keeps no player data (it's older than Allay Server 6.9): settings, goals, and " +
                        "time zones last until the server stops, and deaths aren't kept. Update the backend"
            )
        old = true
        return true
    }

    /** The backend's error code, or else the exception's class name. */
    private fun reason(error: Exception): String =
        (error as? ApiErrorException)?.apiError?.code ?: error.javaClass.simpleName

    /** A check that throws counts as no. */
    private suspend fun safely(check: suspend () -> Boolean): Boolean = try {
        check()
    } catch (e: Exception) {
        false
    }

    interface Backend {
        /** The player's saved state, or null. */
        suspend fun state(user: String): PlayerState?
        suspend fun saveState(user: String, state: PlayerState)
        suspend fun death(user: String, death: Death)
    }

    companion object {
        /** The statuses with which a backend that keeps no player data answers. */
        private val OLD_BACKEND = setOf(404, 405)
        private const val FIRST_PAUSE_MS = 30_000L
        private const val LAST_PAUSE_MS = 600_000L
    }
}
