package chat.allay.spigot

import chat.allay.core.Handler
import chat.allay.core.Locales
import chat.allay.core.PlayerSettings
import chat.allay.spigot.tools.Goals
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID

/**
 * Allay's PlaceholderAPI placeholders, `%allay_<name>%`, for other plugins' scoreboards and chat.
 *
 * - `chat_mode`, `hints`, `full_privacy`: the player's settings, `true` or `false`
 * - `language`: the language Allay speaks with them; `country`: where GeoIP puts them, while they are online
 * - `goals`: how many goals they have; `goal_<n>`: the n-th goal's boss bar text
 * - `running`: whether a question of theirs is being answered
 */
object Placeholders {
    /** Whether PlaceholderAPI is enabled, and so whether its classes may be touched at all. */
    val available: Boolean get() = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")

    /**
     * Registers the placeholders; closing the handle unregisters them. [handler] is read on every request,
     * since a reload makes a new one. A PlaceholderAPI that refuses them is logged, and the handle does nothing.
     */
    fun register(
        plugin: JavaPlugin, settings: PlayerSettings, goals: Goals, locales: Locales, handler: () -> Handler,
    ): AutoCloseable {
        val values = Values(settings, goals, locales, handler)
        return try {
            PlaceholderHook.register(plugin, values)
        } catch (error: Throwable) {
            plugin.logger.warning("PlaceholderAPI didn't take Allay's placeholders: ${error.message}")
            AutoCloseable {}
        }
    }

    /** The values behind the placeholders, without PlaceholderAPI's classes. */
    class Values(
        private val settings: PlayerSettings,
        private val goals: Goals,
        private val locales: Locales,
        private val handler: () -> Handler,
    ) {
        /** The value of `%allay_[name]%` for [player], who is [online] or not; null for a name Allay doesn't have. */
        fun of(player: UUID, online: Player?, name: String): String? {
            val audience = online?.audience
            return when (name) {
                "chat_mode" -> settings.of(player).chat_mode.toString()
                "hints" -> settings.of(player).hints.toString()
                "full_privacy" -> settings.of(player).full_privacy.toString()
                // Offline, only a language the player picked is known.
                "language" -> audience?.let(locales::code) ?: locales.choice(player) ?: ""
                "country" -> locales.country(player) ?: ""
                "goals" -> goals.snapshot(player).size.toString()
                "running" -> handler().running(player).toString()
                else -> {
                    // goal_1 is the first goal; a goal that isn't there reads as empty.
                    val n = name.removePrefix("goal_").takeIf { it != name }?.toIntOrNull() ?: return null
                    goals.snapshot(player).getOrNull(n - 1)?.let { goals.label(it, locales.of(audience)) } ?: ""
                }
            }
        }
    }

    /** The only class that names PlaceholderAPI's; loaded once PlaceholderAPI is known to be there. */
    private object PlaceholderHook {
        fun register(plugin: JavaPlugin, values: Values): AutoCloseable {
            val expansion = object : PlaceholderExpansion() {
                override fun getIdentifier() = "allay"
                override fun getAuthor() = "Allay"
                override fun getVersion(): String = plugin.description.version
                // Kept through PlaceholderAPI's own reloads; Allay unregisters it when it stops.
                override fun persist() = true
                override fun onRequest(player: OfflinePlayer?, params: String): String? =
                    player?.let { values.of(it.uniqueId, it as? Player, params) }
            }
            if (!expansion.register()) plugin.logger.warning("PlaceholderAPI didn't take Allay's placeholders")
            return AutoCloseable { expansion.unregister() }
        }
    }
}
