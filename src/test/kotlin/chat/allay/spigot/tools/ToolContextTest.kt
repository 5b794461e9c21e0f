/*
 * Runs get_xp_info, taken from Tools.all(), in a ToolContext built on the game's real feature set,
 * where the Automation's gateway, click and quota hooks throw if ever reached. Senders are dynamic
 * proxies: a Player at level 30 with exp 0.5 gets answers checked against Mechanics and the
 * localized summary, while a bare CommandSender is refused.
 */
package chat.allay.spigot.tools

import chat.allay.core.Config
import chat.allay.core.TestPlatform
import chat.allay.core.YamlConfig
import chat.allay.core.tools.Mechanics
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.int
import chat.allay.spigot.automation.Automation
import java.lang.reflect.Proxy
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class ToolContextTest {
    private val platform = TestPlatform()
    private val locales = platform.locales()
    private val plugin = object : JavaPlugin() {}
    /**
     * Built from an empty YAML document and the bundled config.yml resource; the !! fails at once
     * if that resource is absent.
     */
    private val config = Config(YamlConfig(YamlConfig.parse(""), javaClass.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)))

    /** The services as the game makes them, with nothing of the gateway behind them. */
    private val features = featuresFor(plugin, platform, locales, config,
        Automation(plugin, platform, locales, { config }, { error("no gateway") }, { error("no clicks") }, { error("no quota") },
            CoroutineScope(Dispatchers.Default)))

    /** Level 30 and half way to 31. */
    private val player = sender(Player::class.java) { name ->
        when (name) {
            "getLevel" -> 30
            "getExp" -> 0.5f
            "getLocale" -> "en_us"
            else -> null
        }
    }

    /**
     * Every proxy shares the one random ID and the name Alex. hashCode and equals go by identity,
     * because a null from the handler for their primitive results would throw
     * NullPointerException. Other methods reach answer by name only, without their arguments.
     */
    private fun <T : CommandSender> sender(type: Class<T>, answer: (String) -> Any?): T =
        type.cast(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "getUniqueId" -> ID
                "getName" -> "Alex"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args!![0]
                else -> answer(method.name)
            }
        })

    /** get_xp_info as the game offers it, run in the context the game makes for a call. */
    private fun xp(sender: CommandSender, args: JsonObject) =
        Tools.all().single { it.name == "get_xp_info" }.run(ToolContext(sender, features), args)

    @Test
    fun `get_xp_info answers from the asking player's experience`() {
        val out = xp(player, buildJsonObject { put("target_level", 31) })

        val result = out.result.jsonObject
        // With 30 levels and 0.5 exp, the expected points to 31 are pointsAt(31) minus this total.
        val total = Mechanics.points(30, 0.5f)
        assertEquals(30, result.int("level"))
        assertEquals(total, result.int("total_points"))
        assertEquals(Mechanics.pointsAt(31) - total, result.int("points_to_target"))
        // The summary is expected in the locale of null, not the en_us the proxy reports.
        assertEquals(locales.of(null).text("summary.xp", "level" to 30, "points" to total), out.summary)
    }

    @Test
    fun `a tool for players refuses the console`() {
        // A proxy answering null to all else is no Player, and a ToolError is expected even with
        // empty arguments.
        assertFailsWith<ToolError> { xp(sender(CommandSender::class.java) { null }, JsonObject(emptyMap())) }
    }

    private companion object {
        val ID: UUID = UUID.randomUUID()
    }
}
