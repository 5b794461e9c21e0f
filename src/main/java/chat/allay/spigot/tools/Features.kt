package chat.allay.spigot.tools

import chat.allay.core.ChatMode
import chat.allay.core.Clicks
import chat.allay.core.Config
import chat.allay.core.Expansions
import chat.allay.core.Locales
import chat.allay.core.Platform
import chat.allay.core.PlayerData
import chat.allay.core.PlayerSettings
import chat.allay.core.Service
import chat.allay.core.tasks.Agents
import chat.allay.core.tools.Books
import chat.allay.core.tools.GameNames
import chat.allay.core.tools.Reminders
import chat.allay.core.tools.TimeZones
import chat.allay.core.tools.ToolScope
import chat.allay.spigot.automation.Automation
import java.util.UUID

import org.bukkit.plugin.java.JavaPlugin

/**
 * The services the game's tools, buttons and menus share; built once by the game and handed to every
 * [ToolContext]. Whatever the config decides is read through a lambda, so a reload takes effect at once.
 */
class Features(
    val plugin: JavaPlugin,
    val locales: Locales,
    val reminders: Reminders,
    val goals: Goals,
    val books: Books,
    val deaths: Deaths,
    val data: PlayerData,
    /** Whether the player agreed to their data being used. */
    val consented: (UUID) -> Boolean,
    override val zones: TimeZones,
    override val settings: PlayerSettings,
    override val chat: ChatMode,
    val serverId: String,
    override val config: () -> Config,
    /** How far structures are looked for, in chunks. */
    val structureRadius: () -> Int,
    /** How far biomes are looked for, in blocks. */
    val biomeRadius: () -> Int,
    /** How far villagers are looked for, in blocks. */
    val villagerRadius: () -> Int,
    val automation: Automation,
    override val platform: Platform,
    /** The other plugins' items and recipes, if any. */
    val expansions: Expansions?,
    /** The game's item names, once loaded. */
    val names: () -> GameNames?,
    val clicks: () -> Clicks,
    /** The player's memories as the gateway keeps them; null where there is none. */
    val memories: (suspend (UUID) -> List<Service.Memory>)? = null,
) : ToolScope.Services {
    /** The automation agents. */
    override val agents: Agents get() = automation.agents
}
