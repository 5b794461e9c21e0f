/*
 * Supplies the Platform and PlayerAudience objects the player-side tests run against. TestPlatform
 * runs main-thread and timed calls inline, queues delayed blocks in later for a test to fire by
 * hand, never runs repeating work, and answers player lookups from the mutable online list. It
 * also builds Locales and in-memory PlayerData on demand. TestPlayer records each text it is sent
 * and each window it is shown, so tests can assert on them.
 */
package chat.allay.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.UUID
import java.util.logging.Logger

/** A server for the player-side tests: work for the main thread runs at once, delayed work waits in [later]. */
class TestPlatform : Platform {
    /** Delayed blocks with their delays in ticks, until a test runs them. */
    val later = mutableListOf<Pair<Long, () -> Unit>>()
    /**
     * Tests add players here; players and both player lookups read this list, so a player not
     * added is never found.
     */
    val online = mutableListOf<PlayerAudience>()

    override val scheduler = object : Scheduler {
        override val onMain = true
        override fun main(block: () -> Unit) = block()
        // The returned handle removes this exact pair from later, so a cancelled task can no
        // longer be fired; a test fires a task by destructuring its pair and calling the block.
        override fun later(delay: Long, block: () -> Unit): AutoCloseable {
            val task = delay to block
            later += task
            return AutoCloseable { later -= task }
        }
        // Repeating work is accepted but never run, and its handle does nothing.
        override fun every(delay: Long, period: Long, async: Boolean, block: () -> Unit) = AutoCloseable {}
        // Runs the block inline and ignores the time limit in seconds.
        override fun <T> call(seconds: Long, block: () -> T): T = block()
    }
    override val log: Logger = Logger.getLogger("test")
    override val players: Collection<PlayerAudience> get() = online
    override fun visible(viewer: Audience, target: PlayerAudience) = true
    override fun player(uuid: UUID) = online.firstOrNull { it.uuid == uuid }
    override fun player(name: String) = online.firstOrNull { it.name == name }
    /**
     * Any path that needs an Asker built from a sender throws here.
     */
    override fun asker(sender: Audience, language: String?): Asker = throw UnsupportedOperationException()
    override val enabled = true
    /**
     * A new temporary directory for each TestPlatform, so files written by one instance are not
     * seen by another.
     */
    override val shared: File = Files.createTempDirectory("allay").toFile().also { it.deleteOnExit() }
    override fun resource(path: String) = javaClass.getResourceAsStream("/$path")
    override fun placeholders(sender: Audience?): ((String) -> String?)? = null
    override val motd: String? = null
    override val version = "test"

    /** Languages read from the bundled files. */
    fun locales(): Locales = Locales(this).also {
        // Turns GeoIP lookups off and lets the bundled config.yml fill everything else.
        val bundled = javaClass.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)
        it.load(Config(YamlConfig(YamlConfig.parse("geoip: {lookups: false}"), bundled)))
    }

    /** Player data kept in memory only, with a backend that keeps nothing. */
    fun data(agreed: (UUID) -> Boolean = { false }): PlayerData = PlayerData(
        object : PlayerData.Backend {
            // The backend returns no stored state and drops every write, so only PlayerData's
            // memory holds anything.
            override suspend fun state(user: String): PlayerState? = null
            override suspend fun saveState(user: String, state: PlayerState) {}
            override suspend fun death(user: String, death: chat.allay.core.tools.Death) {}
        },
        CoroutineScope(SupervisorJob() + Dispatchers.Default), null, log, { agreed(it) }, agreed, { true },
    )
}

/** A player online who keeps what they are sent and shown. */
class TestPlayer(override val name: String = "Alex") : PlayerAudience {
    val sent = mutableListOf<String>()
    val shown = mutableListOf<Window>()

    /**
     * Derived from the name's bytes, so it stays the same across runs, and two TestPlayers with
     * the same name share a uuid.
     */
    override val uuid: UUID = UUID.nameUUIDFromBytes(name.toByteArray())
    override val operator = false
    override fun can(permission: String) = true
    override fun can(permission: String, byDefault: Boolean) = true
    override fun send(text: String) { sent += text }
    /**
     * A Line is flattened to the concatenation of its Text parts; every other kind of part adds
     * nothing.
     */
    override fun send(line: Line) { sent += line.parts.joinToString("") { (it as? Line.Text)?.text ?: "" } }
    override val locale = "en_us"
    override val position = Protocol.Position(0, 64, 0, "overworld", "world")
    override val online = true
    override val address: InetAddress? = null
    override fun show(window: Window) { shown += window }
    override fun closeWindow() {}
    override fun <T : Any> unwrap(type: Class<T>): T? = null
    override fun status(text: String) {}
    override fun perform(command: String) = false
}
