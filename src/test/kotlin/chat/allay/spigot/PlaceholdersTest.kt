/*
 * Registers the plugin's PlaceholderAPI expansion and expands %allay_chat_mode% for a proxy player
 * whose only answer is its UUID. The player's settings have chat mode switched on, so the text
 * becomes "true" while the expansion is registered. After use closes the registration, the same
 * placeholder is left as written.
 */
package chat.allay.spigot

import chat.allay.core.PlayerSettings
import chat.allay.core.TestPlatform
import chat.allay.spigot.tools.Goals
import java.lang.reflect.Proxy
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import me.clip.placeholderapi.PlaceholderAPI
import org.bukkit.OfflinePlayer
import org.bukkit.plugin.java.JavaPlugin

class PlaceholdersTest {
    @Test
    fun `a placeholder answers with the player's setting`() {
        val platform = TestPlatform()
        val data = platform.data()
        val settings = PlayerSettings(data)
        val locales = platform.locales()
        val plugin = object : JavaPlugin() {}
        val id = UUID.randomUUID()
        // The proxy answers only getUniqueId, which is enough for a settings lookup by UUID.
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OfflinePlayer::class.java)) { _, method, _ ->
            if (method.name == "getUniqueId") id else null
        } as OfflinePlayer
        settings.update(id) { it.copy(chat_mode = true) }

        // The last lambda fails if it is ever called, which shows the chat-mode placeholder never
        // needs it.
        Placeholders.register(plugin, settings, Goals(plugin, locales, data) { 3 }, locales) { error("not asked") }.use {
            assertEquals("chat mode true", PlaceholderAPI.setPlaceholders(player, "chat mode %allay_chat_mode%"))
        }
        // With the expansion unregistered, PlaceholderAPI leaves the unknown placeholder
        // unchanged.
        assertEquals("%allay_chat_mode%", PlaceholderAPI.setPlaceholders(player, "%allay_chat_mode%"))
    }
}
