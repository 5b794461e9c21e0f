package chat.allay.core

import kotlin.test.Test
import kotlin.test.assertEquals

class ChatTest {
    @Test
    fun `the first character picks the room`() {
        assertEquals(Chat.Route.PUBLIC to "x?", Chat.route(" ? x?"))
        assertEquals(Chat.Route.ASKX to "give", Chat.route("!give"))
        assertEquals(Chat.Route.CHAT to "hi", Chat.route("~ hi"))
        assertEquals(Chat.Route.ASK to "how ?", Chat.route("how ? "))
    }
}
