package chat.allay.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * `/allay privacy`: Allay's data notice and the answer to it, full privacy, and a player's data downloaded,
 * handed back or erased. Players get windows; other senders get chat lines.
 */
class PrivacyCommands(
    private val platform: Platform,
    private val locales: Locales,
    private val settings: PlayerSettings,
    private val data: PlayerData,
    private val consented: Consented,
    private val service: () -> Service<*>,
    private val scope: CoroutineScope,
    /** Drops what the game holds about a player: agents, goals, deaths, reminders. Runs on the main thread. */
    private val forget: (UUID) -> Unit,
) {
    /** What Allay keeps, with the full-privacy switch and the download, withdraw and erase buttons. */
    fun info(sender: Audience) {
        val lang = locales.of(sender)
        if (sender !is PlayerAudience) {
            lang.list("privacy.keeps").forEach { sender.send(Legacy.color(it)) }
            lang.send(sender, "privacy.usage")
            return
        }
        val agreed = consented.has(sender.uuid)
        val full = settings.of(sender.uuid).full_privacy
        sender.show(Window(
            title = lang.text("privacy.window.title"),
            paragraphs = lang.list("privacy.keeps") +
                lang.text(if (agreed) "privacy.window.agreed" else "privacy.window.not_agreed"),
            buttons = listOfNotNull(
                Window.button(lang, if (full) "privacy.window.full_on" else "privacy.window.full_off",
                    "privacy.window.full_hover", "/allay privacy full toggle"),
                Window.button(lang, "privacy.window.export", "privacy.window.export_hover", "/allay privacy export"),
                if (agreed) Window.button(lang, "privacy.window.withdraw", "privacy.window.withdraw_hover", "/allay privacy withdraw")
                else Window.button(lang, "privacy.window.review", "privacy.window.review_hover", "/allay privacy review"),
                Window.button(lang, "privacy.window.erase", "privacy.window.erase_hover", "/allay privacy erase"),
            ),
            exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay"),
        ))
    }

    /** Shows the data notice with its agree and decline buttons. */
    fun review(sender: Audience) {
        val lang = locales.of(sender)
        if (sender !is PlayerAudience) {
            lang.list("privacy.notice").forEach { sender.send(Legacy.color(it)) }
            return
        }
        sender.show(Window(
            title = lang.text("privacy.notice_title"),
            paragraphs = lang.list("privacy.notice"),
            buttons = listOf(
                Window.button(lang, "privacy.window.agree", "privacy.window.agree_hover", "/allay privacy agree", 150),
                Window.button(lang, "privacy.window.decline", "privacy.window.decline_hover", "/allay privacy decline", 150),
            ),
            columns = 2,
        ))
    }

    /** The first step of agreeing: the player is asked their age. */
    fun agree(sender: Audience) {
        val player = player(sender) ?: return
        val lang = locales.of(player)
        player.show(Window(
            title = lang.text("privacy.age_title"),
            paragraphs = listOf(lang.text("privacy.age_about")),
            buttons = listOf(Window.button(lang, "privacy.window.age", "privacy.window.age_hover",
                "/allay privacy age $(age)")),
            fields = listOf(Window.Input("age", lang.text("privacy.age_field"), 3, 100)),
            exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay privacy review"),
        ))
    }

    /** The age step: old enough, the answer is recorded as given. */
    fun age(sender: Audience, value: String) {
        val player = player(sender) ?: return
        val lang = locales.of(player)
        val years = value.trim().toIntOrNull()?.takeIf { it in 1..150 }
            ?: return lang.send(player, "privacy.age_usage")
        if (years < MIN_AGE) return lang.send(player, "privacy.too_young", "age" to MIN_AGE)
        consented.add(player.uuid)
        data.consented(player.uuid)
        platform.log.info("${player.name} agreed to Allay's data notice")
        request(player) {
            answer(player.uuid, "given", years)
            listOf(lang.text("privacy.agreed"))
        }
    }

    fun decline(sender: Audience) {
        val player = player(sender) ?: return
        val lang = locales.of(player)
        consented.remove(player.uuid)
        request(player) {
            answer(player.uuid, "declined")
            listOf(lang.text("privacy.declined"))
        }
    }

    /** Asks before the agreement is taken back. */
    fun confirmWithdraw(sender: Audience) = confirm(sender, "withdraw", "/allay privacy withdraw confirm")

    /** Takes the agreement back: Allay forgets the player here and stops answering them. */
    fun withdraw(sender: Audience) {
        val player = player(sender) ?: return
        val lang = locales.of(player)
        drop(player.uuid)
        platform.log.info("${player.name} withdrew their agreement to Allay's data notice")
        request(player) {
            answer(player.uuid, "withdrawn")
            listOf(lang.text("privacy.withdrawn"))
        }
    }

    fun toggleFull(player: PlayerAudience) = setFull(player, !settings.of(player.uuid).full_privacy)

    /** `on` or `off` sets full privacy; no value tells its state. */
    fun full(sender: Audience, value: String?) {
        val player = player(sender) ?: return
        val lang = locales.of(player)
        when (value?.lowercase()) {
            null -> lang.send(player,
                if (settings.of(player.uuid).full_privacy) "privacy.full_on" else "privacy.full_off")
            "on" -> setFull(player, true)
            "off" -> setFull(player, false)
            else -> lang.send(player, "privacy.usage")
        }
    }

    /** Full privacy on or off: kept in the settings, and told to the gateway for a player who agreed. */
    fun setFull(player: PlayerAudience, on: Boolean) {
        val lang = locales.of(player)
        settings.update(player.uuid) { it.copy(full_privacy = on) }
        lang.send(player, if (on) "privacy.full_on" else "privacy.full_off")
        if (consented.has(player.uuid)) request(player) {
            old { service().privacy(player.uuid.toString(), on) }
            emptyList()
        }
    }

    /** Asks before the sender's own data is erased. */
    fun confirmSelf(sender: Audience) = confirm(sender, "erase", "/allay privacy erase confirm")

    /** A 24-hour link to everything Allay keeps about the sender. */
    fun exportSelf(sender: Audience) {
        val player = player(sender) ?: return
        export(player, player.uuid, player.name)
    }

    /** Erases everything Allay keeps about the sender, here and on the gateway. */
    fun eraseSelf(sender: Audience) {
        val player = player(sender) ?: return
        erase(player, player.uuid, player.name)
    }

    /** A download link of another player's data, for an admin to hand over. */
    fun export(sender: Audience, player: String) {
        val target = target(sender, player) ?: return
        platform.log.info("${sender.name} asked for the Allay data of ${target.second}")
        export(sender, target.first, target.second)
    }

    /** Erases another player's data. */
    fun erase(sender: Audience, player: String) {
        val target = target(sender, player) ?: return
        platform.log.info("${sender.name} erased the Allay data of ${target.second}")
        erase(sender, target.first, target.second)
    }

    private fun export(sender: Audience, uuid: UUID, name: String) {
        val lang = locales.of(sender)
        request(sender) {
            val url = service().exportData(uuid.toString()).url
            if (sender is PlayerAudience) {
                platform.scheduler.main { sender.send(Line(listOf(
                    Line.Text(Legacy.color(lang.text("privacy.export_ready", "player" to name)) + " "),
                    Line.Button(Legacy.color(lang.text("privacy.export_open")),
                        Legacy.color(lang.text("privacy.export_open_hover")), Line.Click.Open(url)),
                    Line.SPACE,
                    Line.Button(Legacy.color(lang.text("privacy.export_copy")),
                        Legacy.color(lang.text("privacy.export_copy_hover")), Line.Click.Copy(url)),
                ))) }
                emptyList()
            } else listOf(lang.text("privacy.export_ready", "player" to name) + " " + url)
        }
    }

    private fun erase(sender: Audience, uuid: UUID, name: String) {
        val lang = locales.of(sender)
        drop(uuid)
        request(sender) {
            old { service().eraseData(uuid.toString()) }
            listOf(lang.text(if (sender.uuid == uuid) "privacy.erased" else "privacy.erased_player", "player" to name))
        }
    }

    /** Forgets the player here: the agreement, the kept state and deaths, and what the game holds. */
    private fun drop(player: UUID) {
        consented.remove(player)
        data.forget(player)
        forget(player)
    }

    /** A confirmation window for a player, a chat line for others, before [command]. */
    private fun confirm(sender: Audience, what: String, command: String) {
        val lang = locales.of(sender)
        if (sender !is PlayerAudience) return lang.send(sender, "privacy.${what}_confirm")
        sender.show(Window(
            title = lang.text("privacy.window.${what}_title"),
            paragraphs = listOf(lang.text("privacy.${what}_confirm")),
            buttons = listOf(Window.button(lang, "privacy.window.${what}_yes", "privacy.window.${what}_yes_hover", command)),
            exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay privacy"),
        ))
    }

    /** The sender as a player; others are told it is for players only. */
    private fun player(sender: Audience): PlayerAudience? =
        sender as? PlayerAudience ?: null.also { locales.of(sender).send(sender, "messages.players_only") }

    /** A player named by UUID, or by name while online and visible to [sender]; null when not found. */
    private fun target(sender: Audience, name: String): Pair<UUID, String>? {
        runCatching { UUID.fromString(name) }.getOrNull()?.let { return it to name }
        platform.player(name)?.takeIf { platform.visible(sender, it) }?.let { return it.uuid to it.name }
        locales.of(sender).send(sender, "privacy.not_found", "player" to name)
        return null
    }

    /** Records the player's answer with the gateway. */
    private suspend fun answer(player: UUID, state: String, age: Int? = null) = old { service().consent(player.toString(), state, age) }

    /** Runs [call]; a gateway too old for it (404, 405) is no error, since what is kept here is done. */
    private suspend fun old(call: suspend () -> Unit) {
        try {
            call()
        } catch (error: ApiErrorException) {
            if (error.apiError.statusCode !in OLD_BACKEND) throw error
        }
    }

    /** Runs the gateway work off the main thread and sends its lines, or the failure, on the main thread. */
    private fun request(sender: Audience, block: suspend () -> List<String>) {
        val lang = locales.of(sender)
        scope.launch {
            val lines = try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                listOf(lang.text("privacy.failed",
                    "error" to ((error as? ApiErrorException)?.apiError?.code ?: error.javaClass.simpleName)))
            }
            platform.scheduler.main { lines.filter { it.isNotEmpty() }.forEach { sender.send(Legacy.color(it)) } }
        }
    }

    private companion object {
        /** The youngest age that may agree to the notice alone. */
        const val MIN_AGE = 16

        val OLD_BACKEND = setOf(404, 405)
    }
}
