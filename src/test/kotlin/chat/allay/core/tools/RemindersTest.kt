/*
 * Adds a reminder and fires it by hand from TestPlatform.later, checking that the REMINDER cue
 * plays, that the text is sent to the player and that the reminder is removed.
 */
package chat.allay.core.tools

import chat.allay.core.Cue
import chat.allay.core.Effects
import chat.allay.core.PlayerAudience
import chat.allay.core.TestPlatform
import chat.allay.core.TestPlayer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RemindersTest {
    @Test
    fun `a reminder that comes due rings and tells its text`() {
        val platform = TestPlatform()
        val player = TestPlayer().also { platform.online += it }
        val cues = mutableListOf<Cue>()
        val effects = object : Effects {
            override fun play(audience: PlayerAudience, cue: Cue, volume: Float, pitch: Float) { cues += cue }
            override fun particles(audience: PlayerAudience) {}
        }
        val reminders = Reminders(platform, platform.locales(), { 5 }, { effects })

        reminders.add(player.uuid, "feed the cat", 60)
        val (ticks, fire) = platform.later.single()
        // 60 becomes 1200 ticks, that is 20 ticks for each unit of 60.
        assertEquals(1200L, ticks)
        fire()

        assertEquals(listOf(Cue.REMINDER), cues)
        assertTrue(player.sent.single().contains("feed the cat"))
        // A reminder that has fired is gone from the player's list.
        assertTrue(reminders.of(player.uuid).list().isEmpty())
    }
}
