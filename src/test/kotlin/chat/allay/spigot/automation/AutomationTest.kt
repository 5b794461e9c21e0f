/*
 * Exercises the automation jobs on one shared test server host, with proxy players standing at
 * distinct x positions so their blocks and chests don't overlap. The companion object builds the
 * host, config, plugin, Automation and tool features once for all tests, sets Jobs.automation
 * before Jobs.start, and stops agent wakes. The tests run Stands, Crafting and WorkTools tools
 * through a ToolContext, fire BrewEvent by hand and poll task results. They also record and
 * restore an undo, and save a brewing agent through an AgentStore whose backend is a map, then
 * bring it back on a later join.
 */
package chat.allay.spigot.automation

import chat.allay.core.Config
import chat.allay.core.TestPlatform
import chat.allay.core.YamlConfig
import chat.allay.core.tasks.AgentStore
import chat.allay.core.tasks.Kind
import chat.allay.core.tasks.Task
import chat.allay.core.tools.ClientTool
import chat.allay.spigot.audience
import chat.allay.spigot.tools.Stage
import chat.allay.spigot.tools.featuresFor
import chat.allay.spigot.tools.stub
import chat.allay.spigot.tools.ToolContext
import chat.allay.stubs.server.Host
import java.nio.file.Files
import java.util.UUID
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.BrewingStand
import org.bukkit.block.Container
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.event.inventory.BrewEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.inventory.meta.EnchantmentStorageMeta
import org.bukkit.inventory.meta.PotionMeta
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.potion.PotionType

class AutomationTest {
    @Test
    fun `a brewing job fills and fuels the stand, and its potions are collected`() {
        val (player, stand, task) = brewing(0)
        val inventory = (stand.state as BrewingStand).inventory
        // Starting the job places all three water bottles in slots 0 to 2.
        assertEquals(List(3) { "water" }, (0..2).map { Stands.bottle(inventory.getItem(it))?.potion })
        assertEquals(Material.NETHER_WART, inventory.ingredient?.type)
        // The blaze powder is either already burned into fuel or still sitting in the fuel slot.
        assertTrue((stand.state as BrewingStand).fuelLevel > 0 || inventory.fuel?.type == Material.BLAZE_POWDER)
        // The stand brews: its bottles turn awkward, and the job hears of it.
        (0..2).forEach { inventory.setItem(it, potion(PotionType.AWKWARD)) }
        inventory.ingredient = null
        // The event is fired by hand, since the stand's items were changed above as if it had
        // brewed.
        Jobs.onBrew(BrewEvent(stand, inventory, 0))
        waitFor { task.results().any { it.startsWith("brewing done") } }
        run(Stands.tool, player, task, """{"action": "collect", "to": "inventory"}""")
        // Collecting moves all three awkward potions to the player and empties every bottle slot.
        assertEquals(3, player.inventory.contents.count { Stands.bottle(it)?.potion == "awkward" })
        assertTrue((0..2).all { inventory.getItem(it) == null })
    }

    @Test
    fun `a craft plan takes from the chest, makes the parts on the way and gives the item`() {
        val player = player(200)
        val chest = place(Material.CHEST, 202, 0)
        (chest.state as Container).inventory.addItem(ItemStack(Material.OAK_LOG))
        val task = automation.launch(player, Kind.CRAFTING, "sticks", "make sticks", null)
        assertEquals(JsonPrimitive(true), run(Crafting.tool, player, task, """{"item": "stick", "count": 4}""")["crafted"])
        assertTrue((chest.state as Container).inventory.contents.all { it == null })
        assertEquals(4, count(player.inventory, Material.STICK))
        assertEquals(2, count(player.inventory, Material.OAK_PLANKS))
    }

    @Test
    fun `undo puts the moved items back`() {
        val player = player(400)
        val chest = (place(Material.CHEST, 402, 0).state as Container).inventory
        chest.addItem(ItemStack(Material.COBBLESTONE, 5))
        val undo = Undo()
        // The lambda moves 5 cobblestone from slot 0 of the chest to the player, and the record
        // keeps it for restoring.
        undo.record(player, listOf(chest.location!!.block)) {
            chest.setItem(0, null)
            player.inventory.addItem(ItemStack(Material.COBBLESTONE, 5))
        }
        // Restoring touches one chest and moves the 5 cobblestone back, leaving the player with
        // none.
        assertEquals(1, undo.restore(player, 5).chests)
        assertEquals(5, count(chest, Material.COBBLESTONE))
        assertEquals(0, count(player.inventory, Material.COBBLESTONE))
    }

    @Test
    fun `an anvil in creative mode takes no levels`() {
        // An operator in creative mode is expected to pay no levels for the anvil.
        val smith = Stage.player("Smith", 500).apply { isOp = true; gameMode = GameMode.CREATIVE }
        Stage.place(Material.ANVIL, 502, 64, 0)
        smith.inventory.setItem(0, ItemStack(Material.DIAMOND_SWORD))
        smith.inventory.setItem(1, ItemStack(Material.ENCHANTED_BOOK).apply {
            itemMeta = (itemMeta as EnchantmentStorageMeta).apply { addStoredEnchant(Enchantment.SHARPNESS, 5, true) }
        })
        val task = automation.launch(smith, Kind.CRAFTING, "anvil", "sharpen the sword", null)
        val output = WorkTools.all.first { it.name == "anvil" }
            .run(ToolContext(smith, features, task = task), Json.parseToJsonElement("""{"item": "diamond_sword"}""").jsonObject)
        assertEquals(JsonPrimitive(0), output.result.jsonObject["levels"])
        assertEquals("The anvil took 0 levels", output.summary)
        // The sword now carries the book's Sharpness level of 5.
        assertEquals(5, smith.inventory.getItem(0)?.enchantments?.get(Enchantment.SHARPNESS))
    }

    @Test
    fun `a brewing agent kept on the gateway comes back with its job`() {
        // The agents are kept in this map by owner, standing in for the gateway's storage.
        val kept = mutableMapOf<String, List<JsonObject>>()
        val store = AgentStore({
            object : AgentStore.Backend {
                override suspend fun agents(owner: String, serverId: String) = kept[owner].orEmpty()
                override suspend fun saveAgents(owner: String, serverId: String, agents: List<JsonObject>) { kept[owner] = agents }
            }
        }, "test", scope, Logger.getLogger("test"), 0)
        // The store is removed again in the finally block so later tests work without one.
        automation.agents.store = store
        try {
            val (player, stand, task) = brewing(600)
            // The agent waits for its job when the player leaves.
            task.state = Task.State.WAITING
            automation.agents.quit(player.audience)
            // Quitting takes the player's tasks out of the book.
            assertTrue(automation.book.of(player.uniqueId).isEmpty())
            // Waits for the quit's agents to be written to the map before the joins.
            runBlocking { store.flush(player.uniqueId).join() }
            // Gone again before her agents came: they stay kept for her next join.
            automation.agents.join(player.audience)
            Thread.sleep(300)
            assertTrue(automation.book.of(player.uniqueId).isEmpty())
            platform.online += player.audience
            // Now that the player is online, joining again restores the kept agent.
            automation.agents.join(player.audience)
            // The task is in the book a moment before its agent and job: wait for the job.
            waitFor { automation.book.find(player.uniqueId, task.id)?.let { runCatching { automation.agent(it).job }.getOrNull() } != null }
            val job = automation.agent(automation.book.find(player.uniqueId, task.id)!!).job as Jobs.BlockJob
            assertTrue(Jobs.active(job))
            // The restored job still watches exactly the same stand.
            assertEquals(listOf(stand), job.blocks.toList())
        } finally {
            automation.agents.store = null
            platform.online.clear()
        }
    }

    /** A player at [x] with water bottles, nether wart and blaze powder who started a brewing job on a stand beside them. */
    private fun brewing(x: Int): Triple<Player, Block, Task> {
        val player = player(x)
        val stand = place(Material.BREWING_STAND, x + 2, 0)
        player.inventory.addItem(potion(PotionType.WATER), potion(PotionType.WATER), potion(PotionType.WATER),
            ItemStack(Material.NETHER_WART), ItemStack(Material.BLAZE_POWDER))
        val task = automation.launch(player, Kind.BREWING, "awkward", "brew awkward potions", null)
        val started = run(Stands.tool, player, task, """{"action": "start", "potion": "awkward", "stands": [{"x": ${x + 2}, "y": 64, "z": 0}]}""")
        assertEquals(JsonPrimitive(true), started["started"])
        return Triple(player, stand, task)
    }

    /**
     * Runs a tool with the shared features and the task, and returns only the JSON object of its
     * result.
     */
    private fun run(tool: ClientTool<ToolContext>, player: Player, task: Task, args: String): JsonObject =
        tool.run(ToolContext(player, features, task = task), Json.parseToJsonElement(args).jsonObject).result.jsonObject

    /**
     * Every placed block is at y 64, the height the players stand at.
     */
    private fun place(type: Material, x: Int, z: Int): Block = world.getBlockAt(x, 64, z).also { it.type = type }

    /**
     * Sums the amounts of the matching stacks, skipping empty slots.
     */
    private fun count(inventory: Inventory, type: Material) = inventory.contents.sumOf { if (it?.type == type) it.amount else 0 }

    private fun potion(type: PotionType) = ItemStack(Material.POTION).also {
        it.itemMeta = (it.itemMeta as PotionMeta).apply { basePotionType = type }
    }

    /**
     * Polls every 20 ms and fails after 5 seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < until, "timed out")
            Thread.sleep(20)
        }
    }

    /** A player standing at [x] 64 0 with an empty inventory, online and allowed everything. */
    private fun player(x: Int): Player {
        val id = UUID.randomUUID()
        val bag = Bukkit.createInventory(null, 36, "inventory")
        // Each PlayerInventory call is forwarded to the plain 36-slot inventory, taking the first
        // Inventory method with the same name and parameter count.
        val inventory = stub<PlayerInventory> { name, args -> Inventory::class.java.methods.first { it.name == name && it.parameterCount == args.size }.invoke(bag, *args) }
        val ender = Bukkit.createInventory(null, 27, "ender chest")
        // Every method not listed answers null, and each player is named Alex.
        return stub { name, _ ->
            when (name) {
                "getUniqueId" -> id
                "getName" -> "Alex"
                "getWorld" -> world
                "getServer" -> host
                "getLocation" -> Location(world, x + 0.5, 64.0, 0.5)
                "getEyeLocation" -> Location(world, x + 0.5, 65.62, 0.5)
                "getInventory" -> inventory
                "getEnderChest" -> ender
                "getLocale" -> "en_us"
                "isOnline", "hasPermission" -> true
                else -> null
            }
        }
    }

    /**
     * Built once and shared by every test, so all players and blocks share one world.
     */
    private companion object {
        val host = Host(Files.createTempDirectory("allay").toFile(), false)
        val world = host.worlds.first()
        val platform = TestPlatform()
        val locales = platform.locales()
        val config = Config(YamlConfig(YamlConfig.parse("geoip: {lookups: false}"),
            AutomationTest::class.java.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)))
        val plugin = object : JavaPlugin() {}.apply {
            init(host, PluginDescriptionFile("Allay", "test", "Allay", null, null), platform.shared, AutomationTest::class.java.classLoader)
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        /**
         * The lambdas for the gateway, clicks and quota throw if called, since these jobs are
         * expected to run without them.
         */
        val automation = Automation(plugin, platform, locales, { config }, { error("no gateway") }, { error("no clicks") },
            { error("no quota") }, scope)
        val features = featuresFor(plugin, platform, locales, config, automation)

        init {
            // Jobs needs its automation in place before it starts.
            Jobs.automation = automation
            Jobs.start(plugin)
            // No wake reaches the gateway: the agents take news without waking.
            automation.agents.stop()
        }
    }
}
