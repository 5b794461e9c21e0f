/*
 * Checks that AgentStore, saving each owner's agents after a debounce, never lets an older save
 * that ends late replace a newer one. The backend holds its first save on a CompletableDeferred
 * and throws once released, while later saves are recorded. TestScope's virtual time drives the 10
 * ms debounce, so each advanceTimeBy(20) lets one save go out.
 */
package chat.allay.core.tasks

import java.util.UUID
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AgentStoreTest {
    @Test
    fun `a save that fails after a newer one was taken doesn't bring its agents back`() {
        val down = CompletableDeferred<Unit>()
        val saved = mutableListOf<List<JsonObject>>()
        // Counts backend save calls, so only the first one hangs and fails.
        var calls = 0
        val backend = object : AgentStore.Backend {
            override suspend fun agents(owner: String, serverId: String) = emptyList<JsonObject>()
            override suspend fun saveAgents(owner: String, serverId: String, agents: List<JsonObject>) {
                // The first request hangs until the backend turns out down; the rest get through.
                if (calls++ == 0) down.await().also { error("the backend is down") }
                saved += agents
            }
        }
        val scope = TestScope()
        val store = AgentStore({ backend }, "server", scope, Logger.getAnonymousLogger(), debounceMs = 10)
        val owner = UUID(0, 1)
        store.save(owner, listOf(JsonObject(mapOf("id" to JsonPrimitive("k7m2qz")))))
        // 20 ms passes the 10 ms debounce, so the one-agent save is sent and hangs.
        scope.advanceTimeBy(20)
        // The agent ended while the first save hung.
        store.save(owner, emptyList())
        scope.advanceTimeBy(20)
        // Releasing the first save makes it throw after the empty save was already taken.
        down.complete(Unit)
        scope.advanceUntilIdle()
        // If the failed one-agent save were sent again after the empty one, it would be last here.
        assertEquals(emptyList(), saved.last())
    }
}
