package chat.allay.spigot.tools

import chat.allay.core.Audience
import chat.allay.core.Lang
import chat.allay.core.OtherPlayers
import chat.allay.core.PlayerAudience
import chat.allay.core.tasks.Task
import chat.allay.core.tools.Button
import chat.allay.core.tools.GameNames
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolScope
import chat.allay.spigot.audience
import chat.allay.spigot.of
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

/**
 * One tool call on the game side: who made it, the shared [features], the [buttons] the answer collects, the
 * agent's [task] if an agent called, and the neutral labels of the [others] the run has named.
 */
class ToolContext(
    val sender: CommandSender,
    val features: Features,
    val buttons: MutableList<Button> = mutableListOf(),
    override val task: Task? = null,
    val others: OtherPlayers = OtherPlayers(),
) : ToolScope {
    /** The sender as a player, or null for the console. */
    val player: Player? get() = sender as? Player

    override val asker: Audience get() = sender.audience

    override val services: Features get() = features

    override val lang: Lang by lazy { features.locales.of(sender) }

    override val sent = AtomicInteger()

    /** The plugin, for tasks and marks the tools schedule. */
    val plugin: Plugin get() = features.plugin

    /** The locale item names are given in: the player's, else that of the server's language. */
    val nameLocale: String
        get() = player?.let { features.locales.names(it.audience) } ?: GameNames.locale(lang.code, null)

    /** How far structures are looked for, in chunks. */
    val structureRadius: Int get() = features.structureRadius()

    /** The sender as a player; a [ToolError] for the console. */
    fun requirePlayer(): Player = player ?: throw ToolError("only a player in the game can use this")

    override fun requireAsker(): PlayerAudience = requirePlayer().audience

    /** The agent's task; a [ToolError] outside an agent. */
    fun requireTask(): Task = task ?: throw ToolError("only an automation agent can use this")

    /** A player's real name for this asker: their own, or of a player who agreed; else a neutral label. */
    override fun nameOf(player: UUID, name: String): String =
        others.label(player, name, player == this.player?.uniqueId || features.consented(player))

    /** The online player a name stands for: a real name, or a neutral label given earlier in the run. */
    fun playerNamed(name: String): Player? =
        plugin.server.getPlayerExact(name) ?: others.player(name)?.let(plugin.server::getPlayer)

    /**
     * Runs [block] on the server thread and waits for it, for tools that run off it; a [ToolError] it throws
     * comes through as it is.
     */
    fun <T> main(block: () -> T): T {
        if (plugin.server.isPrimaryThread) return block()
        return try {
            plugin.server.scheduler.callSyncMethod(plugin, Callable(block)).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }
}
