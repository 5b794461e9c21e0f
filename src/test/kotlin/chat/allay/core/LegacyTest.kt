package chat.allay.core

import kotlin.test.Test
import kotlin.test.assertEquals

class LegacyTest {
    @Test
    fun `withText colours the template but not the text put into it`() {
        assertEquals("§6a&cbd §7(2)", Legacy.withText("&6\u0000 &7(2)", "a&cb§d"))
    }
}
