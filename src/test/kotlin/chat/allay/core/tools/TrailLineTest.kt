/*
 * Checks TrailLine.points stepping half a block along z from 0.5 toward 20.5 and stopping before
 * the first block where the occlusion check (z == 5) holds; the listed points begin at z 2.0.
 */
package chat.allay.core.tools

import kotlin.test.Test
import kotlin.test.assertEquals

class TrailLineTest {
    @Test
    fun `the line stops at the first occluding block`() {
        val from = TrailLine.Point(0.5, 64.5, 0.5)
        val points = TrailLine.points(from, TrailLine.Point(0.5, 64.5, 20.5)) { _, _, z -> z == 5 }
        assertEquals(listOf(2.0, 2.5, 3.0, 3.5, 4.0, 4.5), points.map { it.z })
    }
}
