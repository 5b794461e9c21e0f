/*
 * Shows and closes Allay's Window dialogs for a player. Whether Paper's dialog API is present is
 * decided once, and that flag routes every call either to PaperWindows or to Bungee's dialog
 * classes. The window is passed through ready() before either path renders it. On the Bungee path,
 * the title, paragraphs and text inputs go into a DialogBase, which is then wrapped with the
 * buttons and the optional exit button in a MultiActionDialog.
 */
package chat.allay.spigot

import chat.allay.core.Window
import chat.allay.spigot.paper.PaperWindows
import net.md_5.bungee.api.ChatColor
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.dialog.DialogBase
import net.md_5.bungee.api.dialog.MultiActionDialog
import net.md_5.bungee.api.dialog.action.Action
import net.md_5.bungee.api.dialog.action.ActionButton
import net.md_5.bungee.api.dialog.action.RunCommandAction
import net.md_5.bungee.api.dialog.action.StaticAction
import net.md_5.bungee.api.dialog.body.PlainMessageBody
import net.md_5.bungee.api.dialog.input.TextInput
import org.bukkit.entity.Player

/**
 * Shows a [Window] as a dialog: through Paper's dialog API when the server has it,
 * through Bungee's dialogs otherwise. Detected by class.
 */
object Windows {
    /**
     * Checked once, when the object initializes; a missing class is caught by runCatching and
     * gives false.
     */
    private val paper = runCatching { Class.forName("io.papermc.paper.dialog.Dialog") }.isSuccess

    fun show(player: Player, window: Window) {
        val ready = window.ready()
        if (paper) PaperWindows.show(player, ready)
        else spigot(player, ready)
    }

    fun close(player: Player) {
        if (paper) PaperWindows.close(player)
        else player.clearDialog()
    }

    /** Bungee's own dialogs. */
    private fun spigot(player: Player, window: Window) {
        // The dialog can be closed with escape, does not pause the game, and runs no after-action.
        val dialog = DialogBase(text(window.title))
            .body(window.paragraphs.map { PlainMessageBody(if (window.links) linked(it) else text(it), window.width) })
            .inputs(window.inputs.map { TextInput(it.key, it.width, text(it.label), true, it.initial, it.maxLength) })
            .canCloseWithEscape(true)
            .pause(false)
            .afterAction(DialogBase.AfterAction.NONE)
        val buttons = window.buttons.map(::button)
        // The exit button is left null when the window has none.
        player.showDialog(MultiActionDialog(dialog, buttons, window.columns, window.exit?.let(::button)))
    }

    private fun button(b: Window.Button): ActionButton {
        // open a link, run a command template, or run a plain command
        val action: Action = when {
            // The url is checked first, so a button with both a url and a command opens the link;
            // a button with neither fails checkNotNull with IllegalStateException.
            b.url != null -> StaticAction(ClickEvent(ClickEvent.Action.OPEN_URL, b.url))
            b.template -> RunCommandAction(checkNotNull(b.command))
            else -> StaticAction(ClickEvent(ClickEvent.Action.RUN_COMMAND, checkNotNull(b.command)))
        }
        return ActionButton(text(b.label), text(b.tooltip), b.width, action)
    }

    private fun text(legacy: String) = TextComponent(*plain(legacy))

    /** Legacy text with its link fragments shown aqua and underlined. */
    private fun linked(legacy: String): TextComponent {
        // Only fragments that carry an OPEN_URL click event are recoloured and underlined; all
        // other fragments keep their legacy formatting.
        val fragments = TextComponent.fromLegacyText(legacy)
        fragments.forEach {
            if (it.clickEvent?.action == ClickEvent.Action.OPEN_URL) {
                it.color = ChatColor.AQUA
                it.setUnderlined(true)
            }
        }
        return TextComponent(*fragments)
    }
}
