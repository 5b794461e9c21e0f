/*
 * Checks Fireworks.parse and Fireworks.needs. parse reads a rocket from JSON, or a single firework
 * star when star is true, and throws ToolError with a reason on bad input. needs totals the
 * materials for a requested count.
 */
package chat.allay.core.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class FireworksTest {
    private fun parse(json: String, star: Boolean = false) = Fireworks.parse(Json.parseToJsonElement(json).jsonObject, star)

    @Test
    fun `bad fireworks are refused with a reason`() {
        assertEquals("flight must be 1, 2 or 3", assertFailsWith<ToolError> { parse("""{"flight": 4}""") }.message)
        // An unknown colour, an unknown shape, two stars where star mode takes one, and a null
        // object must each be refused.
        assertFailsWith<ToolError> { parse("""{"stars": [{"colors": ["mauve"]}]}""") }
        assertFailsWith<ToolError> { parse("""{"stars": [{"shape": "square", "colors": ["red"]}]}""") }
        assertFailsWith<ToolError> { parse("""{"stars": [{"colors": ["red"]}, {"colors": ["blue"]}]}""", star = true) }
        assertFailsWith<ToolError> { Fireworks.parse(null, star = true) }
    }

    @Test
    fun `a rocket's needs count its stars per craft`() {
        // "Red Dye" and "grey" are both accepted as colour names.
        val spec = parse("""{"flight": 2, "stars": [{"shape": "star", "colors": ["Red Dye", "grey"], "trail": true}]}""")
        // Consistent with the expected numbers: 4 asked gives two crafts of three rockets (6
        // made), each craft taking 2 gunpowder for flight 2 plus 1 for its star, so 2 × 3 = 6
        // gunpowder.
        val needs = Fireworks.needs(spec, 4, star = false)
        assertEquals(6, needs.makes)
        assertEquals(6, needs.items.single { it.first == listOf("gunpowder") }.second)
        assertEquals(true, needs.table)
    }
}
