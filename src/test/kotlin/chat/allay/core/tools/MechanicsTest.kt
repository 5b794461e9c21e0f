/*
 * Checks Mechanics: anvilPlan, which orders books onto an item at least total cost and flags plans
 * that reach TOO_EXPENSIVE, and the experience functions for points at a level, points to the next
 * level and points at a level with partial progress.
 */
package chat.allay.core.tools

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MechanicsTest {
    @Test
    fun `books join before the item in the cheapest order`() {
        val books = listOf(Mechanics.Book("sharpness", 5, 1), Mechanics.Book("unbreaking", 3, 1),
            Mechanics.Book("looting", 3, 2), Mechanics.Book("mending", 1, 2))
        val plan = Mechanics.anvilPlan(0, books)
        // One by one costs the books' 16 levels plus prior work 0 + 1 + 3 + 7 = 27; joining books first costs less.
        assertEquals(23, plan.total)
        assertEquals(plan.steps.sumOf { it.cost }, plan.total)
        // At least one step joins books without the item (index 0), and the item never sits on the
        // right.
        assertTrue(plan.steps.any { 0 !in it.left + it.right })
        assertTrue(plan.steps.all { 0 !in it.right })
        assertFalse(plan.tooExpensive)
    }

    @Test
    fun `a plan past the cap is marked too expensive`() {
        // A prior work of 31 pushes a step to the cap, so the plan is marked too expensive.
        val plan = Mechanics.anvilPlan(31, listOf(Mechanics.Book("sharpness", 5, 1), Mechanics.Book("looting", 3, 2)))
        assertTrue(plan.tooExpensive)
        assertTrue(plan.steps.any { it.cost >= Mechanics.TOO_EXPENSIVE })
    }

    @Test
    fun `experience points follow the game's three bands`() {
        // Samples each band, with 16 and 30 at the band edges: 7 points at level 1, 352 at 16,
        // 1395 at 30 and 2920 at 40.
        assertEquals(listOf(0, 7, 352, 1395, 2920), listOf(0, 1, 16, 30, 40).map(Mechanics::pointsAt))
        assertEquals(listOf(7, 37, 42, 112), listOf(0, 15, 16, 30).map(Mechanics::pointsToNext))
        // Half of the 42 points from level 16 to 17 is 21, added to the 352 points at level 16.
        assertEquals(352 + 21, Mechanics.points(16, 0.5f))
    }
}
