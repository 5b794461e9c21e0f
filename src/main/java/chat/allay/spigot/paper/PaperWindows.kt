/*
 * Shows a Window to a player as a Paper dialog and closes it again. show builds the dialog's base
 * from the window's title, paragraphs and text inputs, then wraps it in a multi-action dialog
 * whose buttons, and optional exit button, are built by button. All text is read as legacy
 * section-sign formatting.
 */
package chat.allay.spigot.paper

import chat.allay.core.Window
import io.papermc.paper.dialog.Dialog
import io.papermc.paper.registry.data.dialog.ActionButton
import io.papermc.paper.registry.data.dialog.DialogBase
import io.papermc.paper.registry.data.dialog.action.DialogAction
import io.papermc.paper.registry.data.dialog.body.DialogBody
import io.papermc.paper.registry.data.dialog.input.DialogInput
import io.papermc.paper.registry.data.dialog.type.DialogType
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.entity.Player

/** Renders a [Window] as a Paper multi-action dialog: paragraphs and inputs in the body, buttons and an optional exit button below. */
object PaperWindows {
    private val legacy = LegacyComponentSerializer.legacySection()
    /**
     * Also turns URLs in the text into aqua, underlined links. It is used only for paragraphs, and
     * only when window.links is set.
     */
    private val linked = LegacyComponentSerializer.builder().character('§')
        .extractUrls(Style.style(NamedTextColor.AQUA, TextDecoration.UNDERLINED)).build()

    fun show(player: Player, window: Window) {
        val base = DialogBase.builder(legacy.deserialize(window.title))
            .body(window.paragraphs.map { DialogBody.plainMessage((if (window.links) linked else legacy).deserialize(it), window.width) })
            .inputs(window.inputs.map {
                DialogInput.text(it.key, legacy.deserialize(it.label)).maxLength(it.maxLength).width(it.width).initial(it.initial).build()
            })
            .canCloseWithEscape(true)
            .pause(false)
            .afterAction(DialogBase.DialogAfterAction.NONE)
            .build()
        // The builder starts empty, so both the base and the multi-action type must be set here.
        player.showDialog(Dialog.create {
            it.empty()
                .base(base)
                .type(DialogType.multiAction(window.buttons.map(::button), window.exit?.let(::button), window.columns))
        })
    }

    fun close(player: Player) = player.closeDialog()

    private fun button(button: Window.Button): ActionButton {
        // A url takes precedence over any command. Without a url, command must be non-null, or the
        // !! throws.
        val action = when {
            button.url != null -> DialogAction.staticAction(ClickEvent.openUrl(button.url))
            // A template command is sent through commandTemplate rather than run directly with
            // runCommand.
            button.template -> DialogAction.commandTemplate(button.command!!)
            else -> DialogAction.staticAction(ClickEvent.runCommand(button.command!!))
        }
        return ActionButton.create(legacy.deserialize(button.label), legacy.deserialize(button.tooltip), button.width, action)
    }
}
