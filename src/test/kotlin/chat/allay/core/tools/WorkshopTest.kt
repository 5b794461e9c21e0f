/*
 * Checks Workshop.plan, which expands a wanted item through its recipes down to what the inventory
 * holds. It returns a Plan with what it takes and its crafting steps, or Missing when a base item
 * is short.
 */
package chat.allay.core.tools

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkshopTest {
    private val recipes = mapOf(
        "oak_planks" to listOf(Workshop.Recipe("oak_planks", 4, listOf(setOf("oak_log")), Workshop.Station.INVENTORY)),
        "stick" to listOf(Workshop.Recipe("stick", 4, listOf(setOf("oak_planks"), setOf("oak_planks")), Workshop.Station.INVENTORY)),
        "wooden_pickaxe" to listOf(Workshop.Recipe("wooden_pickaxe", 1,
            List(3) { setOf("oak_planks") } + List(2) { setOf("stick") }, Workshop.Station.TABLE)),
    )

    @Test
    fun `a plan crafts the parts and goes through a table`() {
        // One pickaxe needs 3 planks and 2 sticks; one stick craft takes 2 planks, so 5 planks are
        // needed, which is two plank crafts of one log each, hence 2 logs taken.
        val plan = Workshop.plan("wooden_pickaxe", 1, mapOf("oak_log" to 2), { recipes[it].orEmpty() }) as Workshop.Plan
        assertEquals(mapOf("oak_log" to 2), plan.takes)
        assertEquals(listOf("oak_planks", "stick", "wooden_pickaxe"), plan.steps.map { it.recipe.result }.distinct())
        assertTrue(plan.needsTable)
    }

    @Test
    fun `a part nothing makes is missing, with what it was for`() {
        // Four sticks is one craft of 2 planks, which is one plank craft of 1 oak_log, and the
        // empty inventory lacks it; parts names what the log was for.
        val missing = Workshop.plan("stick", 4, emptyMap(), { recipes[it].orEmpty() }) as Workshop.Missing
        assertEquals(mapOf("oak_log" to 1), missing.items)
        assertEquals(mapOf("oak_log" to "oak_planks"), missing.parts)
    }
}
