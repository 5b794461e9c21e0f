/*
 * Checks the consent lifecycle through PrivacyCommands: the age given decides whether consent is
 * recorded in Consented, which is kept in a SealedFile under the platform's shared folder.
 * Withdrawing and erasing must each clear that consent and reset the player's data to an empty
 * PlayerState. The data is built with consented::has as its agreement check, so what it keeps
 * follows the consent state.
 */
package chat.allay.core

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class PrivacyCommandsTest {
    private val platform = TestPlatform()
    private val consented = Consented(SealedFile(platform.shared.resolve(Consented.FILE), { "secret" }, "consented", platform.log), platform.log)
    private val data = platform.data(consented::has)
    /**
     * Collects each UUID passed to the forget callback; the test expects one entry from withdraw
     * and one from eraseSelf.
     */
    private val forgotten = mutableListOf<UUID>()
    // No gateway: what is kept here must change all the same.
    private val privacy = PrivacyCommands(platform, platform.locales(), PlayerSettings(data), data, consented,
        { error("no gateway") }, CoroutineScope(Dispatchers.Unconfined), { forgotten += it })
    private val player = TestPlayer()

    /**
     * Sets a non-default timezone, so the later comparison with PlayerState() proves the stored
     * state was reset and not merely left at its default.
     */
    private fun keep() = data.update(player.uuid) { it.copy(timezone = "Europe/Paris") }

    @Test
    fun `agreeing, then withdrawing or erasing, leaves nothing kept`() {
        // An age of 12 must leave no consent, while 30 records it.
        privacy.age(player, "12")
        assertFalse(consented.has(player.uuid))
        privacy.age(player, "30")
        assertTrue(consented.has(player.uuid))
        keep()

        privacy.withdraw(player)
        assertFalse(consented.has(player.uuid))
        assertEquals(PlayerState(), data.of(player.uuid))

        privacy.age(player, "30")
        keep()
        privacy.eraseSelf(player)
        assertFalse(consented.has(player.uuid))
        assertEquals(PlayerState(), data.of(player.uuid))
        assertEquals(listOf(player.uuid, player.uuid), forgotten)
    }
}
