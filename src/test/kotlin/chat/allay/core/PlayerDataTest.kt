/*
 * Tests how PlayerData saves: a failing backend is retried after a growing delay, and a save still
 * pending at stop is written to a spool file instead.
 */
package chat.allay.core

import chat.allay.core.tools.Death
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent

class PlayerDataTest {
    private val log = Logger.getAnonymousLogger()
    private val player = UUID(0, 1)

    /** A backend with nothing saved that answers each save with [save]. */
    private fun backend(save: suspend () -> Unit) = object : PlayerData.Backend {
        override suspend fun state(user: String): PlayerState? = null
        override suspend fun saveState(user: String, state: PlayerState) = save()
        override suspend fun death(user: String, death: Death) {}
    }

    @Test
    fun `a retry that fails again schedules the next one`() {
        var saves = 0
        val scope = TestScope()
        val data = PlayerData(backend { saves++; error("the backend is down") }, scope, null, log, { true }, { true }, { true })
        data.update(player) { it.copy(timezone = "Europe/Berlin") }
        // The send after the debounce, the retry 30 s later, and the next one 60 s after that.
        scope.advanceTimeBy(3_000 + 30_000 + 60_000)
        // Runs the tasks due exactly at the final time, so the third attempt counts.
        scope.runCurrent()
        assertEquals(3, saves)
    }

    @Test
    fun `a change still on its way when the server stops is kept for the next start`() {
        val spool = Spool(SealedFile(File(Files.createTempDirectory("allay").toFile(), Spool.FILE), { "secret" }, "player-data", log))
        // The save never returns, so the change is still in flight when stop is called with 500.
        val data = PlayerData(backend { awaitCancellation() }, CoroutineScope(Dispatchers.Default), spool, log, { true }, { true }, { true })
        data.update(player) { it.copy(timezone = "Europe/Berlin") }
        data.stop(500)
        // The spool keeps states by the player's UUID string.
        assertEquals("Europe/Berlin", spool.read()?.states?.get(player.toString())?.timezone)
    }
}
