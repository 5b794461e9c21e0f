/*
 * Drives the v2 Expansion API from declaration to result. Shop declares arguments as fields, a
 * group of arguments and four tools; Adapter turns it into AllayTool objects keyed by name. run
 * calls a tool with a ToolCall holding a raw argument map and returns its data. The tests cover
 * how values are coerced, fallbacks and required arguments, error messages, the advertised schema,
 * how output is converted and that registering freezes declarations.
 */
package chat.allay.expansion.v2

import chat.allay.expansion.AllayTool
import chat.allay.expansion.Args
import chat.allay.expansion.Asker
import chat.allay.expansion.ToolCall
import chat.allay.expansion.ToolException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ExpansionTest {
    enum class Color { RED, GREEN }

    /**
     * A record with a camelCase component, so the output test can see it written as first_buyer.
     */
    @JvmRecord
    data class Sale(val firstBuyer: PlayerRef?, val color: Color)

    class Stop : ArgGroup() {
        /**
         * x must lie between -100 and 100 and is required inside each stop.
         */
        val x = integer("x", "east", -100, 100).required()
    }

    class Shop : Expansion("shop") {
        /**
         * At most 5 characters; longer input is cut.
         */
        val item = string("item", "what", 5)
        /**
         * Declared fallback 1, which buy's own orElse(count, 2) overrides.
         */
        val count = integer("count", "how many", 1, 64).orElse(1)
        val color = choice("color", "which", Color::class.java)
        val gift = flag("gift", "wrapped")
        val stop = Stop()
        val stops = groups("stops", "where", 2, stop)
        /**
         * Read only by peek, whose uses list leaves it out, so that read must fail.
         */
        val unused = string("unused", "no tool takes it")

        init {
            tool("buy", "buys") { mapOf("item" to it[item], "count" to it[count], "color" to it[color], "gift" to it[gift]) }
                .uses(item, color, gift).require(item).orElse(count, 2)
            tool("route", "walks") { it[stops].map { v -> v[stop.x] } }.uses(stops)
            tool("peek", "reads what it doesn't take") { it[unused] }.uses(item)
            // The HIDDEN reference must vanish from the output, and the SEEN one with a null name
            // takes nameOf's fallback.
            tool("sale", "who bought") { listOf(PlayerRef(HIDDEN, "Ghost"), Sale(PlayerRef(SEEN, null), Color.GREEN)) }
        }

        /**
         * Called only after register, where a new declaration must throw.
         */
        fun late() = string("late", "too late")
    }

    private val shop = Shop()
    private val tools = Adapter(shop).tools().associateBy(AllayTool::name)

    /**
     * No asker; canSee refuses only HIDDEN, and nameOf substitutes a fixed name when the given one
     * is empty.
     */
    private fun run(tool: String, vararg args: Pair<String, Any?>) = tools.getValue(tool).run(object : ToolCall {
        override fun asker(): Asker? = null
        override fun args() = Args(mapOf(*args))
        override fun mode() = ToolCall.Mode.ASK
        override fun isPublic() = false
        override fun nameOf(player: UUID, name: String) = name.ifEmpty { "Steve" }
        override fun canSee(player: UUID) = player != HIDDEN
    }).data()

    /**
     * Returns the message of the ToolException the call must throw.
     */
    private fun fails(tool: String, vararg args: Pair<String, Any?>) = assertFailsWith<ToolException> { run(tool, *args) }.message

    @Test
    fun `values are trimmed, cut, clamped and read case-blind`() {
        // "  abcdefg " is trimmed and cut to 5, 500 is clamped to 64, "Green" matches case-blind
        // and comes back lowercased, and "TRUE" reads as true.
        assertEquals(
            mapOf("item" to "abcde", "count" to 64, "color" to "green", "gift" to true),
            run("buy", "item" to "  abcdefg ", "count" to 500L, "color" to "Green", "gift" to "TRUE"),
        )
        // A count given as text is trimmed before it is read as a number.
        assertEquals(7, run("buy", "item" to "x", "count" to " 7 ")["count"])
    }

    @Test
    fun `a missing or blank argument takes the tool's fallback before the declared one`() {
        // A blank count takes the tool fallback 2 over the declared 1, and gift, given nothing,
        // stays null.
        val out = run("buy", "item" to "x", "count" to "  ")
        assertEquals(2, out["count"])
        assertEquals(null, out["gift"])
    }

    @Test
    fun `a required argument left out or blank is refused by name`() {
        assertEquals("item is required", fails("buy"))
        assertEquals("item is required", fails("buy", "item" to " "))
    }

    @Test
    fun `a value of the wrong type is refused with the rule it breaks`() {
        assertEquals("count must be a whole number", fails("buy", "item" to "x", "count" to "many"))
        assertEquals("color must be one of red, green", fails("buy", "item" to "x", "color" to "blue"))
        assertEquals("gift must be true or false", fails("buy", "item" to "x", "gift" to "yes"))
        assertEquals("stops must be a list", fails("route", "stops" to "north"))
    }

    @Test
    fun `nested groups are read item by item, errors naming the path`() {
        // The second item lacks x, and the path counts items from zero, hence stops[1].x.
        assertEquals("stops[1].x is required", fails("route", "stops" to listOf(mapOf("x" to 1L), mapOf<String, Any>())))
    }

    @Test
    fun `reading an argument the tool does not take is a programming error`() {
        // peek reads unused, which its uses list leaves out, so the read throws
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { run("peek", "item" to "x") }
    }

    @Test
    fun `the schema advertises what the read enforces`() {
        val schema = Json.parseToJsonElement(tools.getValue("buy").parameters().toJson()).jsonObject
        val properties = schema["properties"]!!.jsonObject
        // Properties come out in uses order, with count last from orElse, and only item is
        // required.
        assertEquals(listOf("item", "color", "gift", "count"), properties.keys.toList())
        assertEquals("""["item"]""", schema["required"].toString())
        assertEquals("""["red","green"]""", properties["color"]!!.jsonObject["enum"].toString())
        assertEquals("5", properties["item"]!!.jsonObject["maxLength"].toString())
    }

    @Test
    fun `output hides unseen players, names the rest and snake-cases records`() {
        // The hidden reference is dropped, the record keys become snake_case and the enum value is
        // lowercased.
        assertEquals(listOf(mapOf("first_buyer" to "Steve", "color" to "green")), run("sale")["result"])
    }

    @Test
    fun `a registered expansion takes no more declarations`() {
        shop.register()
        // unregister runs even when the assertion fails, so the shop's registration does not
        // outlive this test.
        try {
            assertFailsWith<IllegalStateException> { shop.late() }
        } finally {
            shop.unregister()
        }
    }

    companion object {
        /**
         * The one player that canSee refuses.
         */
        val HIDDEN: UUID = UUID(0, 1)
        val SEEN: UUID = UUID(0, 2)
    }
}
