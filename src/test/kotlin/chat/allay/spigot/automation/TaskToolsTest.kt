/*
 * Runs agents end to end against a Host world and a Gateway server, with a config that allows one
 * automation per player. The companion wires one Service and one Automation around a single
 * Features object, so the tools an agent calls act on the same world the tests inspect. The first
 * test sends an ask through Service.chat and polls the captured log until the agent reports it has
 * finished. The other two call start_task and cancel_task directly and read automation.book. Each
 * test joins a new player at its own x, because all tests share one world and one booking.
 */
package chat.allay.spigot.automation

import chat.allay.core.Config
import chat.allay.core.Credentials
import chat.allay.core.HttpClient
import chat.allay.core.License
import chat.allay.core.Platform
import chat.allay.core.QuotaBook
import chat.allay.core.QuotaGate
import chat.allay.core.Run
import chat.allay.core.Service
import chat.allay.core.TestPlatform
import chat.allay.core.YamlConfig
import chat.allay.spigot.BukkitPlatform
import chat.allay.spigot.SenderAsker
import chat.allay.spigot.audience
import chat.allay.spigot.of
import chat.allay.spigot.sender
import chat.allay.spigot.tools.Features
import chat.allay.spigot.tools.ToolContext
import chat.allay.spigot.tools.Tools
import chat.allay.spigot.tools.featuresFor
import chat.allay.stubs.gateway.Gateway
import chat.allay.stubs.server.Host
import chat.allay.stubs.server.Main
import java.nio.file.Files
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Container
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.permissions.Permission
import org.bukkit.permissions.PermissionDefault
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin

/** Agents started, woken by the gateway stand-in and working in the stand-in world. */
class TaskToolsTest {
    @Test
    fun `an ask starts a chests agent that moves items when woken and finishes`() {
        val player = join("Cleo", 5000)
        // The chest is two blocks east of the player, who stands at 5000.5 64 0.5.
        val chest = world.getBlockAt(5002, 64, 0).also { it.type = Material.CHEST }
        (chest.state as Container).inventory.addItem(ItemStack(Material.COBBLESTONE, 20))
        // The brief is a single chests call that takes 5 of the chest's 20 cobblestone into the
        // player's inventory.
        val brief = """tool chests {"action": "move", "item": "cobblestone", "count": 5, "from": [{"x": 5002, "y": 64, "z": 0}], "to": "inventory"}"""
        // JsonPrimitive quotes the brief as a JSON string and escapes its inner quotes, so it can
        // nest inside start_task's arguments.
        val ask = """tool start_task {"kind": "chests", "name": "fetch", "brief": ${JsonPrimitive(brief)}}"""
        // withTimeout bounds the chat at 20 s. The empty Listener ignores every callback, so the
        // outcome is read only from the log and the inventories.
        runBlocking { withTimeout(20_000) { service.chat(Run(SenderAsker(player), Run.Mode.ASK, locales.of(player), 1), ask, object : Service.Listener {}) } }
        // The first wake moves the items; the silent second one ends with the stand-in's finish.
        waitFor { logged.any { "fetch finished for Cleo" in it } }
        // Empty slots are null and count as 0. The player held no cobblestone before, so all 5
        // came from the chest.
        assertEquals(5, player.inventory.contents.sumOf { if (it?.type == Material.COBBLESTONE) it.amount else 0 })
        // 20 − 5 = 15. Every stack is summed whatever its type, which holds because the chest held
        // only cobblestone.
        assertEquals(15, (chest.state as Container).inventory.contents.sumOf { it?.amount ?: 0 })
    }

    @Test
    fun `a start past the allowance is refused, and the running agent can be cancelled`() {
        val player = join("Dara", 5100)
        val start = Tools.all().first { it.name == "start_task" }
        val context = ToolContext(player, features)
        // A 600-second wait keeps the first agent running, so it fills the single slot that
        // max_tasks: 1 allows by the time the second start comes.
        start.run(context, args("""{"kind": "chests", "name": "first", "brief": "tool wait {\"seconds\": 600}"}"""))
        // runCatching keeps the refusal, so its message, which names the cap of 1, can be checked.
        val refused = runCatching { start.run(context, args("""{"kind": "chests", "name": "second", "brief": "more"}""")) }
        assertTrue("1 automations running" in refused.exceptionOrNull()?.message.orEmpty())
        // Empty arguments are enough here, because the player has exactly one running agent to
        // cancel.
        Tools.all().first { it.name == "cancel_task" }.run(context, args("{}"))
        assertTrue(automation.book.of(player.uniqueId).isEmpty())
    }

    @Test
    fun `an agent that finishes ends the sub-agent it started`() {
        val player = join("Edda", 5200)
        val start = Tools.all().first { it.name == "start_task" }
        start.run(ToolContext(player, features), args("""{"kind": "chests", "name": "boss", "brief": "tool wait {\"seconds\": 600}"}"""))
        // single also checks that exactly one task is booked after the first start.
        val boss = automation.book.of(player.uniqueId).single()
        // Passing the boss as the context's task makes this start a sub-agent of it, and it is
        // accepted even though max_tasks is 1.
        start.run(ToolContext(player, features, task = boss), args("""{"kind": "building", "name": "kid", "brief": "tool wait {\"seconds\": 600}"}"""))
        // Finishing only the boss must also remove the kid from the book.
        automation.agents.finish(player.audience, boss, "done")
        assertTrue(automation.book.of(player.uniqueId).isEmpty())
    }

    private fun args(json: String) = Json.parseToJsonElement(json).jsonObject

    /**
     * Polls every 50 ms and fails with timed out after 10 s; the deadline is checked before each
     * sleep.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < until, "timed out")
            Thread.sleep(50)
        }
    }

    private companion object {
        /**
         * Port 0 is handed to the Gateway, and its address is read back through gateway.url() for
         * the config below.
         */
        val gateway = Gateway(0, "secret").start()
        val host = Host(Files.createTempDirectory("allay").toFile(), false)
        val world = host.worlds.first()
        val test = TestPlatform()
        val locales = test.locales()
        /**
         * The inline YAML sets the gateway address and token, turns off geoip lookups and caps
         * automations at 1; the bundled /config.yml supplies the rest. The refusal test depends on
         * this cap taking effect.
         */
        val config = Config(YamlConfig(YamlConfig.parse("server: {url: \"${gateway.url()}\", token: secret}\ngeoip: {lookups: false}\nautomation: {max_tasks: 1}"),
            TaskToolsTest::class.java.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)))
        val plugin = object : JavaPlugin() {}.apply {
            init(host, PluginDescriptionFile("Allay", "test", "Allay", null, null), test.shared, TaskToolsTest::class.java.classLoader)
            // The server thread takes work only from an enabled plugin.
            isEnabled = true
        }

        /** What the agents logged. */
        val logged = java.util.concurrent.CopyOnWriteArrayList<String>()
        /**
         * Every call goes to a BukkitPlatform except log, whose handler copies each record's
         * message into logged. Agents log from Dispatchers.Default threads while waitFor reads on
         * the test thread, which is why logged is a copy-on-write list.
         */
        val platform = object : Platform by BukkitPlatform(plugin) {
            override val log: Logger = Logger.getLogger("TaskToolsTest").apply {
                addHandler(object : Handler() {
                    override fun publish(record: LogRecord) { logged += record.message }
                    override fun flush() {}
                    override fun close() {}
                })
            }
        }
        val credentials = Credentials(config, License(test.shared))
        lateinit var features: Features
        /**
         * The context lambda reads features only when a run asks for tools, so it works even
         * though features is assigned later, in init.
         */
        val service = Service(HttpClient(platform.log, config, credentials), credentials, { config }, platform,
            chat.allay.core.Expansions(platform.log, { config }, { platform }), { Tools.all() },
            { run -> ToolContext(run.sender, features, run.buttons, run.task, run.others) }, { null })
        /**
         * Automation reaches the service through a lambda, builds its quota gate on demand, and
         * throws if it ever asks for clicks. SupervisorJob keeps one failing agent from cancelling
         * the others.
         */
        val automation = Automation(plugin, platform, locales, { config }, { service }, { error("no clicks") },
            { QuotaGate(platform, locales, { config }, QuotaBook(test.shared, platform.log)) }, CoroutineScope(SupervisorJob() + Dispatchers.Default))

        init {
            // Everyone may run chests and building agents.
            for (node in listOf("allay.automation", "allay.automation.chests", "allay.automation.building")) host.pluginManager.addPermission(Permission(node, PermissionDefault.TRUE))
            // This runs only after the permissions are added and after service and automation
            // exist, since featuresFor takes the automation and this logging platform.
            features = featuresFor(plugin, test, locales, config, automation, platform)
        }

        /** [name] joins from the console at [x] 64 0. */
        fun join(name: String, x: Int): Player {
            // Main.run sends the console command. getPlayerExact!! throws if the join produced no
            // player, and the teleport puts the player at the block's centre.
            Main.run(host, "join $name")
            return host.getPlayerExact(name)!!.also { it.teleport(Location(world, x + 0.5, 64.0, 0.5)) }
        }
    }
}
