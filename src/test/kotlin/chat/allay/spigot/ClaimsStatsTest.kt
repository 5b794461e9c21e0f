/*
 * Checks two helpers against fakes built from dynamic proxies. The first test covers claim checks:
 * a GriefPrevention claim that refuses one player, served for every location, must block that
 * player's building and chest opening, let another player do both, and count as claimed. The
 * second test covers Stats: gateway and backend URLs must come out only as coarse bucket names.
 * The first test replaces the global Bukkit server and the GriefPrevention instance, and restores
 * both in a finally block so later tests see the originals.
 */
package chat.allay.spigot

import java.lang.reflect.Proxy
import java.util.function.Supplier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import me.ryanhamshire.GriefPrevention.Claim
import me.ryanhamshire.GriefPrevention.ClaimPermission
import me.ryanhamshire.GriefPrevention.DataStore
import me.ryanhamshire.GriefPrevention.GriefPrevention
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.block.BlockState
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.plugin.PluginManager

class ClaimsStatsTest {
    /**
     * The proxy implements T and PluginManager at once, and getPluginManager returns the proxy
     * itself, so a Server made this way is also its own plugin manager; every other method is
     * answered from its name alone.
     */
    private inline fun <reified T> stub(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java, PluginManager::class.java)) { proxy, method, _ ->
            if (method.name == "getPluginManager") proxy else answer(method.name)
        } as T

    @Test
    fun `a claim refuses the player it denies and lets another build and open`() {
        // A location with no world is enough, because the data store below ignores where it is
        // asked.
        val here = Location(null, 10.0, 64.0, 10.0)
        val stranger = stub<Player> { null }
        val owner = stub<Player> { null }
        val chest = stub<BlockState> { if (it == "getLocation") here else null }
        // Returning a message supplier means refusal and null means permission, so only the
        // identical stranger object is refused.
        val claim = object : Claim() {
            override fun checkPermission(player: Player, permission: ClaimPermission, event: Event?) =
                if (player === stranger) Supplier { "This belongs to someone else." } else null
        }
        // The current server is kept so the finally block can put it back.
        val server = Bukkit.getServer()
        // The stand-in server says GriefPrevention is enabled.
        Bukkit.setServer(stub<Server> { if (it == "isPluginEnabled") true else null })
        // Every location resolves to the one claim above, so both the build check and the chest
        // check reach its checkPermission.
        GriefPrevention.instance = GriefPrevention(object : DataStore() {
            override fun getClaimAt(location: Location, ignoreHeight: Boolean, cachedClaim: Claim?) = claim
        })
        try {
            assertFalse(Claims.mayBuild(stranger, here))
            assertFalse(Claims.mayOpen(stranger, chest))
            assertTrue(Claims.mayBuild(owner, here))
            assertTrue(Claims.mayOpen(owner, chest))
            assertTrue(Claims.claimed(here))
        } finally {
            GriefPrevention.instance = null
            Bukkit.setServer(server)
        }
    }

    @Test
    fun `endpoints are reported only as anonymous buckets`() {
        assertEquals("openrouter", Stats.provider("https://openrouter.ai/api/v1"))
        assertEquals("openai", Stats.provider("https://api.openai.com/v1"))
        // A host that only ends in the same words is not matched, so it falls into "other".
        assertEquals("other", Stats.provider("https://notopenrouter.ai/v1"))
        assertEquals("allay.chat", Stats.backend("https://gateway.allay.chat/"))
        assertEquals("self-hosted", Stats.backend("https://agents.example.org"))
        // Even a string that is not a URL gets a bucket, "self-hosted", rather than an error.
        assertEquals("self-hosted", Stats.backend("not a url"))
    }
}
