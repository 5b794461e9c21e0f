package chat.allay.spigot

import chat.allay.core.Audience
import chat.allay.core.Lang
import chat.allay.core.Line
import chat.allay.core.Locales
import chat.allay.core.PlayerAudience
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.chat.hover.content.Text
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * The runtime check means a Player held as a CommandSender still gets a BukkitPlayer.
 */
val CommandSender.audience: Audience get() = if (this is Player) BukkitPlayer(this) else BukkitSender(this)
val Player.audience: BukkitPlayer get() = BukkitPlayer(this)
/**
 * These casts throw ClassCastException for audiences not built by these helpers.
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
                // Click events in the label are stripped, so only the button's own click applies.
                val text = TextComponent(*plain(part.label))
                text.clickEvent = when (val click = part.click) {
                    is Line.Click.Run -> ClickEvent(ClickEvent.Action.RUN_COMMAND, click.command)
                    is Line.Click.Open -> ClickEvent(ClickEvent.Action.OPEN_URL, click.url)
                    is Line.Click.Copy -> ClickEvent(
                        ClickEvent.Action.COPY_TO_CLIPBOARD,
                        click.text
                    )
                }
                // Hover text is also stripped of clicks, since it cannot trigger them.
                text.hoverEvent = HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    Text(plain(part.hover))
                )
                listOf<BaseComponent>(text)
            }
        }
    }.toTypedArray()

/** Legacy text with its click events removed. */
fun plain(text: String): Array<BaseComponent> =
    TextComponent.fromLegacyText(text).onEach { it.clickEvent = null }

/**
 * A null sender passes a null audience through.
 */
fun Locales.of(sender: CommandSender?): Lang = of(sender?.audience)
fun Locales.code(player: Player): String = code(player.audience)
fun Locales.explain(player: Player): Locales.Choice = explain(player.audience)
