/*
 * Checks how ChatMode routes chat lines, recording each question the callback receives as its
 * text, its mode and whether it is for all.
 */
package chat.allay.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ChatModeTest {
    private val platform = TestPlatform()
    private val settings = PlayerSettings(platform.data())
    private val asked = mutableListOf<Triple<String, Run.Mode, Boolean>>()
    private val chat = ChatMode(platform, Locales(platform), settings, { _, text, mode, all -> asked += Triple(text, mode, all) }, { null })
    private val player = TestPlayer()

    @Test
    fun `a chat-mode line goes where its first character says`() {
        // With chat mode off, a line comes back unchanged, so it goes to chat as typed.
        assertEquals("? who is on", chat.message(player, "? who is on"))
        settings.update(player.uuid) { it.copy(chat_mode = true) }

        assertNull(chat.message(player, "how do I brew?"))
        assertNull(chat.message(player, "? who is on"))
        assertNull(chat.message(player, "!give me bread"))
        // Once on, plain, ? and ! lines are consumed and asked; only a ~ line returns text for
        // chat, stripped of the sign and the space.
        assertEquals("hi all", chat.message(player, "~ hi all"))
        assertEquals(listOf(
            Triple("how do I brew?", Run.Mode.ASK, false),
            Triple("who is on", Run.Mode.ASK, true),
            Triple("give me bread", Run.Mode.ASKX, false),
        ), asked)
    }
}
