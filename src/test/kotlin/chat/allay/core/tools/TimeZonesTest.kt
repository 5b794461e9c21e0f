/*
 * Checks the order TimeZones.of follows: the player's own choice, then a zone for their country,
 * then the configured zone, then UTC; forget removes only the choice.
 */
package chat.allay.core.tools

import chat.allay.core.TestPlatform
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals

class TimeZonesTest {
    @Test
    fun `a zone comes from the choice, else the country, else the config, else UTC`() {
        var country: String? = null
        var configured: String? = "Mars/Olympus"
        val zones = TimeZones(TestPlatform().data(), { country }, { configured })
        val player = UUID.randomUUID()

        // The configured value is not a usable zone, so UTC is returned.
        assertEquals("UTC", zones.of(player))
        configured = "Asia/Tokyo"
        assertEquals("Asia/Tokyo", zones.of(player))
        country = "ru"
        assertEquals("Europe/Moscow", zones.of(player))
        zones.set(player, "Asia/Novosibirsk")
        assertEquals("Asia/Novosibirsk", zones.of(player))
        zones.forget(player)
        // After forget, the country's zone applies again.
        assertEquals("Europe/Moscow", zones.of(player))
    }
}
