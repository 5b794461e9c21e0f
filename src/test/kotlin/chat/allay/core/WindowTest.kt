/*
 * Checks Window.ready(). Ampersand codes in a raw title and in button labels must become
 * section-sign codes. A paragraph already marked as coloured by Legacy.withText must keep its
 * inner "&c" as literal text. A button whose command holds $(…) fields must be flagged as a
 * template, while a plain command must not.
 */
package chat.allay.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowTest {
    @Test
    fun `ready colours raw texts, keeps coloured ones and makes form commands templates`() {
        val window = Window(
            title = "&6Memories",
            paragraphs = listOf(Legacy.withText("&f\u0000", "&cnot red")),
            buttons = listOf(
                Window.Button("&aSave", "tip", 150, command = "/allay memory add \$(tags) | \$(title) | \$(text)"),
                Window.Button("Back", "tip", 150, command = "/allay memory"),
            ),
        ).ready()
        assertEquals("§6Memories", window.title)
        assertEquals(listOf("§f&cnot red"), window.paragraphs)
        assertEquals("§aSave", window.buttons[0].label)
        assertTrue(window.buttons[0].template)
        assertFalse(window.buttons[1].template)
    }
}
