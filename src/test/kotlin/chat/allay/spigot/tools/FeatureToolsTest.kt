/*
 * Calls FeatureTools by name with JSON arguments for Stage players and reads the results through
 * at, which returns numbers as text. Each test joins a differently named player at its own x, so
 * marks, blocks and stored state don't overlap. Refusals are checked as ToolError. Tools that
 * leave something running are undone inside the test: a point_to trail with Trails.stop, and shown
 * marks with Marks.clear.
 */
package chat.allay.spigot.tools

import chat.allay.core.tools.Button
import chat.allay.core.tools.ToolError
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

class FeatureToolsTest {
    /**
     * first throws if no tool has the name, and jsonObject requires the result to be an object.
     */
    private fun run(name: String, context: ToolContext, args: String = "{}"): JsonObject =
        FeatureTools.all.first { it.name == name }.run(context, Json.parseToJsonElement(args).jsonObject).result.jsonObject

    private fun run(name: String, player: Player, args: String = "{}") = run(name, ToolContext(player, Stage.features), args)

    @Test
    fun `the way to a point turns the compass there, and another dimension is refused`() {
        val fay = Stage.player("Fay1", 5000)
        // Fay1 stands at 5000.5 64 0.5, and the target lies 40 blocks toward negative z, which is
        // north.
        assertEquals(listOf("40", "north"), run("point_to", fay, """{"x": 5000, "y": 70, "z": -40}""").let { listOf(it.at("distance"), it.at("direction")) })
        // The compass points at the target block's centre in x and z and keeps y 70.
        assertEquals(Location(Stage.world, 5000.5, 70.0, -39.5), fay.compassTarget)
        // true means a trail was running for Fay1.
        assertTrue(Trails.stop(fay))
        // Fay1 is in the overworld, so a point in the nether is refused.
        assertFailsWith<ToolError> { run("point_to", fay, """{"x": 0, "z": 0, "dimension": "nether"}""") }
    }

    @Test
    fun `blocks are marked, and one too far is refused`() {
        val fay = Stage.player("Fay2", 5100)
        // Both entries count: the one with only a colour and the one with only a label.
        assertEquals("2", run("show_marks", fay, """{"blocks": [{"x": 5101, "y": 64, "z": 0, "color": "red"}, {"x": 5102, "y": 64, "z": 0, "label": "here"}]}""").at("marked"))
        assertTrue(Marks.clear(fay))
        // x 9000 is about 3900 blocks from Fay2, so the mark is refused.
        assertFailsWith<ToolError> { run("show_marks", fay, """{"blocks": [{"x": 9000, "y": 64, "z": 0}]}""") }
    }

    @Test
    fun `a ping comes once its phase of the day is there, in place of the one before, and one with nothing to wait for is refused`() {
        val said = CopyOnWriteArrayList<String>()
        // Only sendMessage is replaced, and add's true keeps the call from reaching the real
        // player. The message arrives later on another thread, which is why said is a concurrent
        // list.
        val fay = Stage.player("Fay3", 5200).but("sendMessage" to { args -> said.add(args[0].toString()) })
        // With no phase given there is nothing to wait for.
        assertFailsWith<ToolError> { run("ping_me", fay, """{"text": "now"}""") }
        // 14000 ticks falls in the night, not at noon.
        Stage.world.time = 14000
        run("ping_me", fay, """{"text": "lunch", "phase": "noon"}""")
        // The night ping replaces the noon one, so only one message may ever arrive.
        assertEquals("true", run("ping_me", fay, """{"text": "night came", "phase": "night"}""").at("replaced_earlier_ping"))
        val until = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s; if nothing came, the count check below fails.
        while (said.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(1, said.size)
        assertTrue("night came" in said.single())
    }

    @Test
    fun `reminders are added up to the limit, listed and cancelled`() {
        val fay = Stage.player("Fay4", 5300)
        // The 5 that featuresFor passes to Reminders matches the five adds that fit here; the
        // sixth is refused.
        val ids = (1..5).map { run("reminders", fay, """{"action": "add", "text": "feed the cat $it", "seconds": 60}""").at("id") }
        assertFailsWith<ToolError> { run("reminders", fay, """{"action": "add", "text": "one more", "seconds": 60}""") }
        run("reminders", fay, """{"action": "cancel", "id": "${ids[0]}"}""")
        // Without arguments the tool lists the player's reminders: five were added and one
        // cancelled, leaving 4.
        assertEquals(4, run("reminders", fay)["reminders"]!!.jsonArray.size)
        // An id that was already cancelled is refused.
        assertFailsWith<ToolError> { run("reminders", fay, """{"action": "cancel", "id": "${ids[0]}"}""") }
    }

    @Test
    fun `a book is kept with buttons to read and take it, and one without text is refused`() {
        val context = ToolContext(Stage.player("Fay5", 5400), Stage.features)
        // at returns a primitive's content, so the book id comes back as a String.
        val id = run("write_book", context, """{"title": "Farms", "text": "Wheat grows on farmland.\nWater it."}""").at("book") as String
        // The tool adds the read and take buttons to the context, in that order.
        assertEquals(listOf(Button.ReadBook(context.lang.text("buttons.read_book"), id), Button.TakeBook(context.lang.text("buttons.take_book"), id)), context.buttons)
        assertEquals("Farms", Stage.features.books.find(context.player!!.uniqueId, id)?.title)
        assertFailsWith<ToolError> { run("write_book", context, """{"title": "Empty"}""") }
    }

    @Test
    fun `a time zone is chosen and handed back, and an unknown one is refused`() {
        val fay = Stage.player("Fay6", 5500)
        run("set_timezone", fay, """{"zone": "Europe/Berlin"}""")
        assertEquals("Europe/Berlin", Stage.features.zones.chosen(fay.uniqueId))
        assertFailsWith<ToolError> { run("set_timezone", fay, """{"zone": "Mars/Olympus"}""") }
        // auto clears the stored choice.
        run("set_timezone", fay, """{"zone": "auto"}""")
        assertNull(Stage.features.zones.chosen(fay.uniqueId))
    }

    @Test
    fun `redstone around is listed nearest first with its power`() {
        val fay = Stage.player("Fay7", 5600)
        Stage.place(Material.REDSTONE_BLOCK, 5602, 64, 0)
        Stage.place(Material.PISTON, 5603, 64, 0)
        // The redstone block is 2 blocks east of the player and the piston 3, so the block comes
        // first.
        val blocks = run("inspect_redstone", fay)["blocks"]!!.jsonArray.map { it.jsonObject }
        // The piston next to the redstone block reports power 15, while the block itself reports
        // 0.
        assertEquals(listOf("redstone_block", "0", "piston", "15"), listOf(blocks[0].at("block"), blocks[0].at("power"), blocks[1].at("block"), blocks[1].at("power")))
    }

    @Test
    fun `the inventory is merged and sorted, the hotbar left alone`() {
        val fay = Stage.player("Fay8", 5700)
        val inventory = fay.inventory
        // Slot 0 is in the hotbar; slots 9, 12, 20 and 30 are in the main inventory.
        mapOf(0 to ItemStack(Material.DIRT, 5), 9 to ItemStack(Material.DIRT, 60), 12 to ItemStack(Material.APPLE, 3),
            20 to ItemStack(Material.STONE, 10), 30 to ItemStack(Material.DIRT, 10)).forEach(inventory::setItem)
        run("sort_inventory", fay)
        // The 70 dirt in the main inventory merges into 64 and 6. From slot 9 the order is apple,
        // dirt, stone, with slot 13 left empty, while the 5 dirt in hotbar slot 0 stays apart.
        assertEquals(listOf("apple" to 3, "dirt" to 64, "dirt" to 6, "stone" to 10, null, "dirt" to 5),
            (9..13).plus(0).map { slot -> inventory.getItem(slot)?.let { it.type.key.key to it.amount } })
    }
}
