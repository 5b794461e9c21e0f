package chat.allay.core

import chat.allay.core.tools.Death
import java.util.UUID
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent

class PlayerDataTest {
    @Test
    fun `a retry that fails again schedules the next one`() {
        var saves = 0
        val backend = object : PlayerData.Backend {
            override suspend fun state(user: String): PlayerState? = null
            override suspend fun saveState(user: String, state: PlayerState) {
                saves++
                error("the backend is down")
            }
            override suspend fun death(user: String, death: Death) {}
        }
        val scope = TestScope()
        val data = PlayerData(backend, scope, null, Logger.getAnonymousLogger(), { true }, { true }, { true })
        data.update(UUID(0, 1)) { it.copy(timezone = "Europe/Berlin") }
        // The send after the debounce, the retry 30 s later, and the next one 60 s after that.
        scope.advanceTimeBy(3_000 + 30_000 + 60_000)
        scope.runCurrent()
        assertEquals(3, saves)
    }
}
