/*
 * Holds Stage, the shared setup that FeatureToolsTest and MenusTest reuse, along with the proxy
 * helpers stub and but, the JSON reader at, and PlayerToolsTest. Stage makes one Host, world,
 * plugin and Features when it is first touched. Its Automation throws if asked for a gateway,
 * clicks or quota, so the tools run here must work without them. Each test joins a uniquely named
 * player at its own x, places blocks or entities nearby, runs a tool through Stage.run and
 * compares the result, read with at, as text.
 */
package chat.allay.spigot.tools

import chat.allay.core.ChatMode
import chat.allay.core.Config
import chat.allay.core.Locales
import chat.allay.core.Platform
import chat.allay.core.PlayerSettings
import chat.allay.core.Service
import chat.allay.core.TestPlatform
import chat.allay.core.YamlConfig
import chat.allay.core.tools.Books
import chat.allay.core.tools.Reminders
import chat.allay.core.tools.TimeZones
import chat.allay.core.tools.ToolError
import chat.allay.spigot.automation.Automation
import chat.allay.stubs.server.Host
import chat.allay.stubs.server.Main
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Statistic
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Player
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.metadata.MetadataValue
import org.bukkit.enchantments.Enchantment
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

/** The stand-in server with the game's features; players join it and the tools run for them. */
internal object Stage {
    /**
     * Made once, when Stage is first used, so every test that uses Stage shares this server and
     * world.
     */
    val host = Host(Files.createTempDirectory("allay").toFile(), false)
    val world = host.worlds.first()
    private val platform = TestPlatform()
    private val locales = platform.locales()
    /**
     * The inline YAML turns off geoip lookups; the bundled /config.yml supplies the rest.
     */
    private val config = Config(YamlConfig(YamlConfig.parse("geoip: {lookups: false}"),
        Stage::class.java.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)))
    val plugin = object : JavaPlugin() {}.apply {
        init(host, PluginDescriptionFile("Allay", "test", "Allay", null, null), platform.shared, Stage::class.java.classLoader)
    }
    private val data = platform.data()
    private val settings = PlayerSettings(data)
    /**
     * Read by a lambda on each call, so a test can set it just before running get_locations.
     */
    var memories = emptyList<Service.Memory>()
    /**
     * The Automation throws on any use of the gateway, clicks or quota, so tools run through Stage
     * must not start agents.
     */
    val features = featuresFor(plugin, platform, locales, config,
        Automation(plugin, platform, locales, { config }, { error("no gateway") }, { error("no clicks") }, { error("no quota") },
            CoroutineScope(SupervisorJob() + Dispatchers.Default)),
        memories = { memories })

    /** [name] joins from the console and stands at [x] 64 0, facing south. */
    fun player(name: String, x: Int): Player {
        Main.run(host, "join $name")
        // getPlayerExact!! throws if the join produced no player, and the teleport puts the player
        // at the block's centre.
        return host.getPlayerExact(name)!!.also { it.teleport(Location(world, x + 0.5, 64.0, 0.5)) }
    }

    /**
     * Returns the block so a caller can go on to change it.
     */
    fun place(type: Material, x: Int, y: Int, z: Int) = world.getBlockAt(x, y, z).also { it.type = type }

    /** Runs the tool [name] for [context]'s sender and gives its result. */
    fun run(name: String, context: ToolContext, args: String = "{}"): JsonObject =
        (PlayerTools.all + SupplyTools.all).first { it.name == name }
            .run(context, Json.parseToJsonElement(args).jsonObject).result.jsonObject

    /**
     * Wraps the player in a context with the shared features. The other overload searches
     * PlayerTools before SupplyTools and throws if neither has the name.
     */
    fun run(name: String, player: Player, args: String = "{}") = run(name, ToolContext(player, features), args)
}

/** The services as the game makes them for [plugin] on [test], with [automation] (on [platform]) and no gateway. */
internal fun featuresFor(
    plugin: JavaPlugin, test: TestPlatform, locales: Locales, config: Config, automation: Automation,
    platform: Platform = test, memories: (suspend (UUID) -> List<Service.Memory>)? = null,
): Features {
    val data = test.data()
    val settings = PlayerSettings(data)
    // The 5 given to Reminders is the limit FeatureToolsTest reaches on its sixth add. The lambda
    // that throws no clicks fails any tool that asks for it.
    return Features(plugin, locales, Reminders(test, locales, { 5 }, { null }), Goals(plugin, locales, data) { 5 },
        Books(), Deaths(data) { false }, data, { false }, TimeZones(data, { null }, { null }), settings,
        ChatMode(test, locales, settings, { _, _, _, _ -> }, { null }), "test", { config }, { 0 }, { 0 }, { 16 },
        automation, platform, null, { null }, { error("no clicks") }, memories)
}

/** A [T] answering each call by its method's name and arguments; a primitive it leaves out is 0 or false. */
internal inline fun <reified T> stub(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args!![0]
            else -> answer(method.name, args ?: emptyArray()) ?: ZERO[method.returnType]
        }
    } as T

/**
 * Only the five primitives listed get a default. A method returning short, byte or char with no
 * answer still gets null, which the proxy cannot unbox.
 */
@PublishedApi internal val ZERO: Map<Class<*>?, Any> = mapOf(Boolean::class.javaPrimitiveType to false, Int::class.javaPrimitiveType to 0,
    Double::class.javaPrimitiveType to 0.0, Long::class.javaPrimitiveType to 0L, Float::class.javaPrimitiveType to 0f)

/** The player as they are, but for the methods [answers] names. */
internal fun Player.but(vararg answers: Pair<String, (Array<Any?>) -> Any?>): Player =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Player::class.java)) { _, method, args ->
        answers.toMap()[method.name]?.invoke(args ?: emptyArray()) ?: method.invoke(this, *(args ?: emptyArray()))
    } as Player

/** The value down [path] (keys, or indices into arrays): a primitive as its text. */
internal fun JsonObject.at(vararg path: String): Any? = path.fold(this as Any?) { at, key ->
    when (at) {
        is JsonObject -> at[key]
        is JsonArray -> at[key.toInt()]
        else -> null
    }
}.let { (it as? JsonPrimitive)?.content ?: it }

class PlayerToolsTest {
    @Test
    fun `the status tells health, food, place and effects`() {
        val ann = Stage.player("Ann", 1000)
        ann.foodLevel = 15
        ann.addPotionEffect(PotionEffect(PotionEffectType.SPEED, 200, 1))
        val status = Stage.run("get_player_status", ann)
        // Speed with amplifier 1 is reported as level 2, and 200 ticks at 20 a second as 10
        // seconds; x is the block x, 1000.
        assertEquals(listOf("15", "1000", "overworld", "speed", "2", "10"), listOf(status.at("food"), status.at("x"),
            status.at("dimension"), status.at("effects", "0", "effect"), status.at("effects", "0", "level"), status.at("effects", "0", "seconds")))
    }

    @Test
    fun `the inventory totals its kinds and lists stacks with more to them`() {
        val ann = Stage.player("Ann2", 1100)
        // The two dirt stacks are totalled as 15 under items, and the sword, having more to it,
        // goes under special.
        ann.inventory.addItem(ItemStack(Material.DIRT, 10), ItemStack(Material.DIAMOND_SWORD), ItemStack(Material.DIRT, 5))
        val inventory = Stage.run("get_inventory", ann)
        assertEquals("15", inventory.at("items", "dirt"))
        assertEquals("diamond_sword", inventory.at("special", "0", "id"))
        // The 36 storage slots less the two in use, the merged dirt and the sword, leave 34.
        assertEquals("34", inventory.at("free_slots"))
    }

    @Test
    fun `an item is read in full, and an empty slot is refused`() {
        val ann = Stage.player("Ann3", 1200)
        ann.inventory.setItem(0, ItemStack(Material.DIAMOND_SWORD).apply { addUnsafeEnchantment(Enchantment.SHARPNESS, 2) })
        // With no slot given, the tool reads the sword set in slot 0, whose sharpness is 2.
        assertEquals("2", Stage.run("inspect_item", ann).at("enchantments", "sharpness"))
        // Slot 5 was never filled, and the message is compared exactly.
        assertEquals("slot 5 is empty", assertFailsWith<ToolError> { Stage.run("inspect_item", ann, """{"slot": 5}""") }.message)
    }

    @Test
    fun `statistics are the player's counts, one of them by item, and an unknown one is refused`() {
        // Only getStatistic is replaced: JUMP gives 7, MINE_BLOCK for stone gives 3, and every
        // other count is 0.
        val ann = Stage.player("Ann4", 1300).but("getStatistic" to { args ->
            when {
                args[0] == Statistic.JUMP -> 7
                args[0] == Statistic.MINE_BLOCK && args[1] == Material.STONE -> 3
                else -> 0
            }
        })
        // With no arguments only the non-zero count is listed, so the object is exactly jump: 7.
        assertEquals(JsonObject(mapOf("jump" to JsonPrimitive(7))), Stage.run("get_statistics", ann)["statistics"])
        // Naming an item asks for the per-item count, which the override answers with 3 for stone.
        assertEquals("3", Stage.run("get_statistics", ann, """{"statistic": "mine_block", "item": "stone"}""").at("statistics", "mine_block"))
        // flying is not a statistic the tool accepts.
        assertFailsWith<ToolError> { Stage.run("get_statistics", ann, """{"statistic": "flying"}""") }
    }

    @Test
    fun `an advancement goal is reached once the server awards it, and one the server lacks is refused`() {
        val ann = Stage.player("Ann10", 1900)
        // single fails if GoalTools offers anything but one tool; each set call reports the goal's
        // progress.
        fun set(id: String) = GoalTools.all.single().run(ToolContext(ann, Stage.features), Json.parseToJsonElement(
            """{"action": "set", "kind": "advancement", "title": "Gems", "advancement": "$id"}""").jsonObject).result.jsonObject
        assertEquals("0", set("story/mine_diamond").at("progress"))
        // The console award grants the advancement on the server, after which the same set reports
        // 1.
        Main.run(Stage.host, "award Ann10 story/mine_diamond")
        assertEquals("1", set("story/mine_diamond").at("progress"))
        // An advancement the server doesn't have is refused.
        assertFailsWith<ToolError> { set("story/fly_to_the_moon") }
    }

    @Test
    fun `the surroundings count the blocks and list what stands around`() {
        val ann = Stage.player("Ann5", 1400)
        // A chest one block east, at y 64, above the grass the player stands on.
        Stage.place(Material.CHEST, 1401, 64, 0)
        // The armor stand is 3 blocks east of the player, who is at 1400.5.
        Stage.world.spawn(Location(Stage.world, 1403.5, 64.0, 0.5), ArmorStand::class.java)
        val around = Stage.run("get_surroundings", ann)
        // 169 is 13 × 13 grass blocks; the chest at y 64 covers none of them.
        assertEquals(listOf("grass_block", "1", "169"), listOf(around.at("standing_on"), around.at("blocks", "chest"), around.at("blocks", "grass_block")))
        assertEquals(listOf("armor_stand", "3"), listOf(around.at("entities", "0", "type"), around.at("entities", "0", "distance")))
    }

    @Test
    fun `the player looks at the nearest thing in sight, else at nothing`() {
        val ann = Stage.player("Ann6", 1500)
        // The player faces south over flat ground, so nothing is in sight and the tool refuses.
        assertFailsWith<ToolError> { Stage.run("look_at", ann) }
        // Stone at head height 4 blocks south, the way the player faces after joining.
        Stage.place(Material.STONE, 1500, 65, 4)
        assertEquals(listOf("stone", "4"), Stage.run("look_at", ann).let { listOf(it.at("block", "id"), it.at("block", "z")) })
        // An armor stand at z 2.5 is nearer than the stone, so it is what the player now looks at.
        Stage.world.spawn(Location(Stage.world, 1500.5, 64.0, 2.5), ArmorStand::class.java)
        assertEquals("armor_stand", Stage.run("look_at", ann).at("entity", "type"))
    }

    @Test
    fun `the places come from the memories, in the player's dimension with the way to them`() {
        val ann = Stage.player("Ann7", 1600)
        // Only the first and third memories carry a place, one in its text and one as a Place in
        // the nether; likes cats has none and is dropped.
        Stage.memories = listOf(Service.Memory("1", "my base at 1600 70 -40"), Service.Memory("2", "likes cats"),
            Service.Memory("3", "farm", place = Service.Place(10, 64, 10, "the_nether")))
        val places = Stage.run("get_locations", ann)["places"]!!.jsonArray.map { it.jsonObject }
        // The base is 40 blocks toward negative z, which is north, of the player at 1600.5 64 0.5.
        assertEquals(listOf("my base at 1600 70 -40", "40", "north"), places[0].let { listOf(it.at("memory"), it.at("distance"), it.at("direction")) })
        // A place in another dimension gets no distance. The key is absent, and at returns null
        // for a missing key.
        assertEquals(listOf("the_nether", null), places[1].let { listOf(it.at("dimension"), it.at("distance")) })
        assertEquals(2, places.size)
    }

    @Test
    fun `nearby players are named as they agreed, nearest first, and vanished ones are left out`() {
        val ann = Stage.player("Ann8", 1700)
        val bob = Stage.player("Bob8", 1710)
        // Cid8 stands nearer than Bob8 but is marked vanished, so the list must leave Cid8 out.
        Stage.player("Cid8", 1705).setMetadata("vanished", object : MetadataValue {
            override fun value() = true
            override fun getOwningPlugin() = Stage.plugin
        })
        val context = ToolContext(ann, Stage.features)
        val players = Stage.run("get_nearby_players", context)["players"]!!.jsonArray.map { it.jsonObject }
        // Players are named as they agreed, so context.others maps the name back to an id; Bob8 is
        // 10 blocks toward positive x, which is east.
        assertEquals(listOf(bob.uniqueId, "10", "east"),
            players[0].let { listOf(context.others.player(it.at("name") as String), it.at("distance"), it.at("direction")) })
        assertTrue(players.none { context.others.player(it.at("name") as String) == Stage.host.getPlayerExact("Cid8")!!.uniqueId })
    }

    @Test
    fun `the last death tells where and what was lost, and none is refused`() {
        val ann = Stage.player("Ann9", 1800)
        // No death has been recorded yet for Ann9.
        assertFailsWith<ToolError> { Stage.run("get_death_info", ann) }
        // The death event carries 2 diamonds as drops, 0 experience and the death message.
        Stage.features.deaths.onDeath(PlayerDeathEvent(ann, listOf(ItemStack(Material.DIAMOND, 2)), 0, "Ann9 fell"))
        val death = Stage.run("get_death_info", ann)
        // The distance is 0 because Ann9 hasn't moved since dying.
        assertEquals(listOf("2", "Ann9 fell", "0"), listOf(death.at("drops", "diamond"), death.at("message"), death.at("distance")))
        // cause is missing from the object rather than a JSON null, since a JsonNull would not be
        // null here.
        assertNull(death["cause"])
    }
}
