/*
 * Checks the plugin's links to two optional stats plugins, WorldAPI and Plan, against a shared
 * usage book that holds three questions from one player. plugin() builds a JavaPlugin whose proxy
 * server reports every plugin asked for as present and enabled, so each link connects. The
 * WorldAPI test reads the registered "stats" resource as an anonymous reader and expects counts by
 * command but no cost, then checks that disconnecting removes the expansion. The Plan test
 * installs fake capability and extension services, registers the section, reads one player's
 * question count, and checks that closing the registration unregisters it.
 */
package chat.allay.spigot

import chat.allay.core.License
import chat.allay.core.PlayerSettings
import chat.allay.core.TestPlatform
import chat.allay.core.UsageBook
import chat.allay.core.tools.Reminders
import chat.allay.spigot.tools.Goals
import com.djrapitops.plan.capability.CapabilityService
import com.djrapitops.plan.extension.Caller
import com.djrapitops.plan.extension.DataExtension
import com.djrapitops.plan.extension.ExtensionService
import com.mairwunnx.worldapi.expansion.v2.Expansion
import com.mairwunnx.worldapi.expansion.v2.Param
import com.mairwunnx.worldapi.expansion.v2.Permission
import com.mairwunnx.worldapi.expansion.v2.Request
import java.lang.reflect.Proxy
import java.util.Optional
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bukkit.Server
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin

class IntegrationsTest {
    private val platform = TestPlatform()
    private val id = UUID.randomUUID()
    /**
     * Records two "ask" runs and one "askx" run for one player, so there are 3 questions in all, 2
     * of them asks.
     */
    private val book = UsageBook(platform.shared, platform.log).apply {
        ran(id, "ask", 10, 5, 0.02, 1000)
        ran(id, "ask", 10, 5, 0.02, 3000)
        ran(id, "askx", 10, 5, 0.02, null)
    }

    /**
     * Every method is answered by name only, and anything unnamed returns null.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    /** A plugin on a server where every other plugin asked for is there, enabled. */
    private fun plugin() = object : JavaPlugin() {}.apply {
        val found = fake<Plugin> { if (it == "isEnabled") true else null }
        val manager = fake<PluginManager> { if (it == "getPlugin") found else null }
        // init wires the plugin to the fake server, a description named Allay, and the platform's
        // shared folder.
        init(fake<Server> { if (it == "getPluginManager") manager else null },
            PluginDescriptionFile("Allay", "test", "Allay", null, null), platform.shared, javaClass.classLoader)
    }

    @Test
    fun `WorldAPI's stats resource counts the questions by command, without cost for anonymous readers`() {
        val link = WorldApiLink(plugin(), book)
        link.connect()
        val stats = Expansion.registered().single { it.id() == "allay" }.resources().single { it.path() == "stats" }
        // Every parameter falls back to its default, and no permission is granted, as for a reader
        // who is not signed in.
        val anonymous = object : Request {
            override fun <T> get(param: Param<T>): T = param.fallback()
            override fun anonymous() = true
            override fun can(permission: Permission) = false
        }
        val numbers = stats.handler().handle(anonymous) as Map<*, *>
        assertEquals(3L, numbers["questions"])
        assertEquals(mapOf("ask" to 2L, "askall" to 0L, "askx" to 1L), numbers["byCommand"])
        // All three runs belong to one UUID, so there is one player.
        assertEquals(1, numbers["players"])
        assertFalse("cost" in numbers)
        link.disconnect()
        assertTrue(Expansion.registered().none { it.id() == "allay" })
    }

    @Test
    fun `Plan takes the section and reads a player's questions from it`() {
        val plugin = plugin()
        val locales = platform.locales()
        val data = platform.data()
        val registered = mutableListOf<DataExtension>()
        // Only the DATA_EXTENSION_VALUES capability is reported, which is all the registration
        // asks for here.
        CapabilityService.install(object : CapabilityService() {
            override fun hasCapability(name: String) = name == "DATA_EXTENSION_VALUES"
        })
        ExtensionService.install(object : ExtensionService() {
            // Registering just records the extension, and the empty Optional means no caller is
            // handed back.
            override fun register(extension: DataExtension): Optional<Caller> = Optional.empty<Caller>().also { registered += extension }
            override fun unregister(extension: DataExtension) { registered -= extension }
        })
        // Only the book is read in this test; the other sources are built just to fill
        // Plan.Sources.
        val sources = Plan.Sources(PlayerSettings(data), Goals(plugin, locales, data) { 3 }, Reminders(platform, locales, { 3 }, { null }),
            locales, License(platform.shared), { error("not read") }, { null }, book)
        // Closing the registration through use must unregister the extension, which the check
        // after the block confirms.
        Plan.register(plugin, sources).use {
            assertEquals(3L, (registered.single() as Plan.Extension).questions(id))
        }
        assertTrue(registered.isEmpty())
    }
}
