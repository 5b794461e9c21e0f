/*
 * Adapts the Bukkit server, command senders and players to the core's Platform, Audience and
 * PlayerAudience interfaces. Wrappers are created fresh on every lookup, so identity is defined by
 * equals on the wrapped sender. The sender and player extension properties unwrap audiences with
 * unchecked casts, which assumes every audience came from this file. Lines become BungeeCord
 * components for players or flattened text for other senders, and the Locales extensions accept
 * Bukkit types directly.
 */
package chat.allay.spigot

import chat.allay.core.Asker
import chat.allay.core.Audience
import chat.allay.core.Lang
import chat.allay.core.Line
import chat.allay.core.Locales
import chat.allay.core.Platform
import chat.allay.core.PlayerAudience
import chat.allay.core.Protocol
import chat.allay.core.Scheduler
import chat.allay.core.Window
import chat.allay.core.tools.Dimensions
import chat.allay.spigot.tools.id
import me.clip.placeholderapi.PlaceholderAPI
import net.md_5.bungee.api.ChatMessageType
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.chat.hover.content.Text
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.util.UUID
import java.util.logging.Logger

/** The Bukkit server as the core sees it. */
class BukkitPlatform(private val plugin: JavaPlugin) : Platform {
    override val scheduler: Scheduler = BukkitScheduler(plugin)
    override val log: Logger get() = plugin.logger
    /**
     * A new wrapper is built for each online player on every read.
     */
    override val players: Collection<PlayerAudience> get() = plugin.server.onlinePlayers.map { it.audience }

    override fun visible(viewer: Audience, target: PlayerAudience): Boolean = Vanish.visible(viewer.sender, target.player)

    override fun player(uuid: UUID): PlayerAudience? = plugin.server.getPlayer(uuid)?.audience

    override fun player(name: String): PlayerAudience? = plugin.server.getPlayerExact(name)?.audience

    /**
     * The cast throws for an audience not created by this file.
     */
    override fun asker(sender: Audience, language: String?): Asker = SenderAsker((sender as BukkitSender).sender, language)

    override val enabled: Boolean get() = plugin.isEnabled
    override val shared: File get() = plugin.dataFolder

    override fun resource(path: String): InputStream? = plugin.getResource(path)

    /** `{papi:name}` is PlaceholderAPI's `%name%` for the sender, while that plugin is enabled. */
    override fun placeholders(sender: Audience?): ((String) -> String?)? {
        // A null return tells the caller there is no placeholder resolver at all.
        if (!plugin.server.pluginManager.isPluginEnabled("PlaceholderAPI")) return null
        // The console and other non-player senders resolve with a null player.
        val player = (sender as? PlayerAudience)?.player
        // The resolver gets the bare name: "player_name" is sent to PlaceholderAPI as
        // "%player_name%".
        return { PlaceholderAPI.setPlaceholders(player, "%$it%") }
    }

    override val motd: String? get() = plugin.server.motd
    override val version: String get() = plugin.description.version
}

/** A command sender: the console, or any sender that is not a player. */
open class BukkitSender(val sender: CommandSender) : Audience {
    override val name: String get() = sender.name
    /**
     * This is null for any non-player sender.
     */
    override val uuid: UUID? get() = (sender as? Player)?.uniqueId
    override val operator: Boolean get() = sender.isOp

    override fun can(permission: String): Boolean = sender.hasPermission(permission)

    /**
     * byDefault is used only when the permission is not explicitly set for the sender, so an unset
     * permission ignores Bukkit's own default.
     */
    override fun can(permission: String, byDefault: Boolean): Boolean =
        if (sender.isPermissionSet(permission)) sender.hasPermission(permission) else byDefault

    override fun send(text: String) = sender.sendMessage(text)

    /** A player gets the buttons; any other sender the plain text with the labels. */
    override fun send(line: Line) {
        if (sender is Player) sender.spigot().sendMessage(*components(line))
        else sender.sendMessage(line.parts.joinToString("") {
            when (it) {
                is Line.Text -> it.text
                is Line.Button -> it.label
            }
        })
    }

    /** Two audiences of the same sender are equal. */
    override fun equals(other: Any?): Boolean = other is BukkitSender && other.sender == sender
    /**
     * Equality and hash depend only on the wrapped sender, so a BukkitPlayer and a BukkitSender
     * over the same player are equal.
     */
    override fun hashCode(): Int = sender.hashCode()
}

/** A player online. */
class BukkitPlayer(val player: Player) : BukkitSender(player), PlayerAudience {
    override val uuid: UUID get() = player.uniqueId
    override val locale: String get() = player.locale
    /**
     * These are block coordinates, taken from the player's current location.
     */
    override val position: Protocol.Position
        get() = player.location.let { Protocol.Position(it.blockX, it.blockY, it.blockZ, Dimensions.id(player.world), player.world.name) }
    override val online: Boolean get() = player.isOnline
    /**
     * This is null when the server has no socket address for the player.
     */
    override val address: InetAddress? get() = player.address?.address

    override fun show(window: Window) = Windows.show(player, window)

    override fun closeWindow() = Windows.close(player)

    /**
     * This returns the player when type is Player or one of its supertypes, otherwise null.
     */
    override fun <T : Any> unwrap(type: Class<T>): T? = if (type.isInstance(player)) type.cast(player) else null

    /**
     * The text is shown on the action bar, with click events stripped by plain.
     */
    override fun status(text: String) = player.spigot().sendMessage(ChatMessageType.ACTION_BAR, *plain(text))

    /**
     * Only one leading slash is removed: "/spawn" runs "spawn".
     */
    override fun perform(command: String): Boolean = player.performCommand(command.removePrefix("/"))
}

/**
 * Players get a BukkitPlayer, so later casts to PlayerAudience succeed.
 */
val CommandSender.audience: Audience get() = if (this is Player) BukkitPlayer(this) else BukkitSender(this)
val Player.audience: BukkitPlayer get() = BukkitPlayer(this)
/**
 * Both unwrappers throw ClassCastException for audiences from elsewhere.
 */
val Audience.sender: CommandSender get() = (this as BukkitSender).sender
val PlayerAudience.player: Player get() = (this as BukkitPlayer).player

/** Renders a line as chat components, with buttons made clickable. */
fun components(line: Line): Array<BaseComponent> =
    line.parts.flatMap { part ->
        when (part) {
            is Line.Text -> {
                // Click events in the text are kept only when the part allows links.
                if (part.links) TextComponent.fromLegacyText(part.text).toList()
                else plain(part.text).toList()
            }
            is Line.Button -> {
                // The label keeps its colours but loses any embedded clicks, and the button's own
                // click is set next.
                val text = TextComponent(*plain(part.label))
                text.clickEvent = when (val click = part.click) {
                    is Line.Click.Run -> ClickEvent(ClickEvent.Action.RUN_COMMAND, click.command)
                    is Line.Click.Open -> ClickEvent(ClickEvent.Action.OPEN_URL, click.url)
                    is Line.Click.Copy -> ClickEvent(
                        ClickEvent.Action.COPY_TO_CLIPBOARD,
                        click.text
                    )
                }
                // The hover text is stripped of click events as well.
                text.hoverEvent = HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    Text(plain(part.hover))
                )
                listOf<BaseComponent>(text)
            }
        }
    }.toTypedArray()

/** Legacy text with its click events removed. */
fun plain(text: String): Array<out BaseComponent> =
    TextComponent.fromLegacyText(text).onEach { it.clickEvent = null }

/**
 * A null sender passes a null audience to the core's lookup.
 */
fun Locales.of(sender: CommandSender?): Lang = of(sender?.audience)
fun Locales.code(player: Player): String = code(player.audience)
fun Locales.explain(player: Player): Locales.Choice = explain(player.audience)
