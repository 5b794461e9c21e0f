package chat.allay.spigot

import chat.allay.core.ChatMode
import chat.allay.core.PlayerAudience
import chat.allay.core.tools.CommandCatalog
import chat.allay.spigot.tools.CommandTools

/** How a Bukkit player writes: through the server's chat and command events, as if typed. */
object BukkitVoice : ChatMode.Voice {
    override fun chat(player: PlayerAudience, line: String) = player.player.chat(line)

    override fun check(player: PlayerAudience, line: String): CommandCatalog.Check = CommandTools.check(player.player, line)
}
