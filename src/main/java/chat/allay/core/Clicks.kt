package chat.allay.core

import chat.allay.core.tools.Button
import chat.allay.core.tools.ButtonStore
import chat.allay.core.tools.InlineButtons
import chat.allay.core.tools.ToolError

/**
 * Buttons in chat: each is kept server-side in [store] and clicked as `/allay do <id>`. The kinds that need
 * nothing of the world are handled here; the rest go to the [Game]. A command runs and a copy fills the chat box
 * straight from the client.
 */
class Clicks(private val allay: Allay<*>, val store: ButtonStore) {

    /** The game's side of buttons. */
    interface Game {
        /** The button an inline [tag] of [run]'s answer stands for; a [ToolError] when it stands for none. */
        fun check(run: Run, player: PlayerAudience, tag: InlineButtons.Part.Tag): Button

        /** Carries out a button of a kind that acts in the world. */
        fun press(player: PlayerAudience, button: Button)
    }

    /** Carries out the button [id] of [player]; an expired one is said to be so. */
    fun press(player: PlayerAudience, id: String) {
        val button = store.take(player.uuid, id) ?: return allay.locales.of(player).send(player, "buttons.expired")
        when (button) {
            is Button.Ask -> allay.handler.ask(player, button.question, Run.Mode.ASK)
            is Button.Command -> player.perform(button.command)
            is Button.Say -> allay.chat.say(player, button.text)
            is Button.Note -> if (button.x == null || button.y == null || button.z == null) allay.memory.remember(player, button.text)
                else allay.memory.rememberAt(player, button.text, button.x, button.y, button.z, button.dimension)
            is Button.Copy -> show(player, listOf(button))
            is Button.ChatMode -> allay.chat.set(player, button.on)
            is Button.HideTips -> allay.chat.hints(player, false)
            is Button.StopQuestion -> allay.handler.stop(player)
            is Button.StopAgent -> {
                val agents = allay.game.agents
                val lang = allay.locales.of(player)
                val task = button.task?.let { agents.book.find(player.uuid, it) }
                task?.let { agents.end(it, lang.text("automation.cancelled")) }
                if (task == null && !allay.game.stopAgents(player)) lang.send(player, "buttons.expired")
            }
            else -> allay.game.buttons.press(player, button)
        }
    }

    /** Sends [buttons] to [player] as one line. */
    fun show(player: PlayerAudience, buttons: List<Button>) {
        if (buttons.isEmpty()) return
        player.send(Line(buttons.flatMapIndexed { i, button -> listOfNotNull(Line.SPACE.takeIf { i > 0 }, part(player, button)) }))
    }

    /** [text] of [run]'s answer as a line, its inline tags made buttons; a tag the game refuses stays its label. */
    fun answer(run: Run, player: PlayerAudience, text: String): Line = Line(InlineButtons.parse(text).map {
        when (it) {
            is InlineButtons.Part.Text -> Line.Text(Legacy.color(it.text), links = true)
            is InlineButtons.Part.Tag -> try {
                part(player, allay.game.buttons.check(run, player, it))
            } catch (_: ToolError) {
                Line.Text(it.label)
            }
        }
    })

    /** One button: stored, or a command or copy the client does itself. */
    private fun part(player: PlayerAudience, button: Button): Line.Part {
        val lang = allay.locales.of(player)
        val label = Legacy.withText(lang.text("buttons.label", "label" to "\u0000"), button.label)
        return when (button) {
            is Button.Command -> Line.Button(label, Legacy.withText(lang.text("buttons.command_hover", "command" to "\u0000"), button.command),
                Line.Click.Run(button.command))
            is Button.Copy -> Line.Button(label, Legacy.color(lang.text("buttons.copy_hover")), Line.Click.Copy(button.text))
            else -> Line.Button(label, Legacy.color(lang.text("buttons.hover")), Line.Click.Run("/allay do ${store.add(player.uuid, button)}"))
        }
    }
}
