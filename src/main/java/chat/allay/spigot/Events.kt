/*
 * Forwards player login, join, quit, locale, chat and command events to the Allay core's locales,
 * chat, quota and history parts. Join and quit each have two handlers: the default-priority one
 * informs chat with quota or locales, and the MONITOR one runs after other plugins and informs
 * locales or the core itself. Chat is rewritten at LOWEST, before later listeners, and recorded at
 * MONITOR unless Paper's chat event exists.
 */
package chat.allay.spigot

import chat.allay.core.Allay
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerLocaleChangeEvent
import org.bukkit.event.player.PlayerQuitEvent

class Events(private val allay: Allay<*>) : Listener {

    /** Tell the locales about a player who was allowed to log in. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onPreLogin(event: AsyncPlayerPreLoginEvent) {
        // Only an allowed login is passed on, so refused players never reach the locales.
        if (event.loginResult == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            allay.locales.login(event.uniqueId, event.address)
        }
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val audience = event.player.audience
        allay.chat.joined(audience)
        allay.quota.joined(audience)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoined(event: PlayerJoinEvent) {
        val audience = event.player.audience
        allay.locales.joined(audience)
        allay.joined(audience)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        allay.chat.quit(event.player.uniqueId)
        allay.locales.quit(event.player.uniqueId)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onLeft(event: PlayerQuitEvent) {
        allay.quit(event.player.uniqueId)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onLocaleChange(event: PlayerLocaleChangeEvent) {
        allay.locales.changed(event.player.uniqueId, event.locale)
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onChat(event: AsyncPlayerChatEvent) {
        val chat = allay.chat
        val line = chat.message(event.player.audience, event.message)
        // A null line from chat.message cancels the message; a changed line replaces it; an equal
        // line leaves the event untouched.
        if (line == null) {
            event.isCancelled = true
        } else if (line != event.message) {
            event.message = line
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChatSent(event: AsyncPlayerChatEvent) {
        // Recipients are read at MONITOR, after other plugins may have changed them.
        if (!paperChat) allay.history.chat(event.player.audience, event.message, event.recipients.map(Player::getUniqueId))
    }

    /**
     * Record a command in the history, without its leading slash.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        allay.history.command(event.player.audience, event.message.removePrefix("/"))
    }

    companion object {
        /**
         * Probed once when the class loads; any failure to load Paper's class counts as plain
         * Spigot.
         */
        val paperChat: Boolean = try {
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent")
            true
        } catch (error: Throwable) {
            false
        }
    }
}
