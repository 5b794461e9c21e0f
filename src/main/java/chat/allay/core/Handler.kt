package chat.allay.core

import chat.allay.core.tools.Button
import chat.allay.core.tools.ToolLabels
import chat.allay.core.tools.ToolOutput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs an ask end to end: permission, consent, cooldown and quota, the live status line, the streamed answer with
 * its buttons and commands, the cues, and usage and quota booked afterwards; an error is told in words, with a hint
 * for admins.
 */
class Handler(private val allay: Allay<*>) {

    /** Takes down what a player has showing in the world and says which it was. */
    fun interface Shown {
        fun hide(player: PlayerAudience): Hidden
    }

    /** What `/allay cancel` took down when no answer was running. */
    enum class Hidden { AGENTS, DRAFT, MARKS, TRAIL, NOTHING }

    /** The asks running, by asker. */
    private val running = ConcurrentHashMap<String, Run>()

    /** When each player last used `/askall`. */
    private val askedAll = ConcurrentHashMap<UUID, Long>()

    /** Whether [player] has an ask running. */
    fun running(player: UUID): Boolean = running.containsKey(player.toString())

    /**
     * Asks [text] for [sender]. [public] is what `/askall` passes: the question is no longer the sender's
     * alone, so every player online who can see the sender sees it and its answer, the askall cooldown applies and
     * only tools fit for the public are offered. [feedback] adds the chat-mode tip under the answer.
     */
    fun ask(sender: Audience, text: String, mode: Run.Mode, public: Boolean = false, feedback: Boolean = false) {
        val lang = allay.locales.of(sender)
        val permission = when {
            mode == Run.Mode.ASKX -> Permissions.ASKX
            public -> Permissions.ASKALL
            else -> Permissions.ASK
        }
        if (!sender.can(permission)) return lang.send(sender, "messages.no_permission")
        val command = Asked.of(mode, public)
        if (text.isBlank()) return lang.send(sender, "messages.ask_usage", "command" to command.key)
        val key = key(sender)
        if (running.containsKey(key)) return lang.send(sender, "messages.busy")
        val player = sender as? PlayerAudience
        if (player != null && public && !sender.can(Permissions.ASKALL_NO_COOLDOWN)) {
            val left = (askedAll[player.uuid] ?: 0L) + allay.config.askall.cooldownSeconds * 1000L - System.currentTimeMillis()
            if (left > 0) return lang.send(sender, "messages.askall_cooldown", "seconds" to (left + 999) / 1000)
        }
        if (player != null && !allay.consents.known(player.uuid)) {
            // The gateway is asked off the main thread; the ask goes on once the player has agreed.
            allay.scope.launch(Dispatchers.IO) {
                val state = runCatching { allay.consents.check(player.uuid) }
                allay.platform.scheduler.main {
                    when (state.getOrNull()) {
                        Consents.State.GIVEN, Consents.State.UNSUPPORTED -> start(sender, text, mode, public, feedback)
                        null -> fail(sender, lang, state.exceptionOrNull()!!)
                        else -> allay.privacy.review(sender)
                    }
                }
            }
            return
        }
        start(sender, text, mode, public, feedback)
    }

    /** Stops the running answer of [sender]; with none, takes down what they have showing in the world. */
    fun cancel(sender: Audience) {
        val lang = allay.locales.of(sender)
        if (stop(sender)) return lang.send(sender, "messages.cancelled")
        val player = sender as? PlayerAudience ?: return lang.send(sender, "messages.nothing_running")
        lang.send(player, "cancel.hidden.${allay.game.shown.hide(player).name.lowercase()}")
    }

    /** Stops the running answer of [sender]; false when none was running. */
    fun stop(sender: Audience): Boolean {
        val run = running[key(sender)] ?: return false
        run.cancel()
        return true
    }

    /** The checks passed: the quota, then the run. */
    private fun start(sender: Audience, text: String, mode: Run.Mode, public: Boolean, feedback: Boolean) {
        if (!allay.quota.allows(sender)) return
        val lang = allay.locales.of(sender)
        val player = sender as? PlayerAudience
        val asker = allay.platform.asker(sender, player?.let { allay.locales.code(it) })
        val run = Run(asker, mode, lang, allay.config.ui.verbSeconds, public = public)
        run.model = allay.quota.model(sender)
        if (running.putIfAbsent(key(sender), run) != null) return lang.send(sender, "messages.busy")
        if (public && player != null) {
            askedAll[player.uuid] = System.currentTimeMillis()
            for (viewer in viewers(player)) allay.locales.of(viewer).send(viewer, "messages.askall_question",
                "player" to player.name, "question" to text)
        }
        val effects = allay.effects
        player?.let {
            effects.play(it, Cue.THINKING, 1f, 1f)
            effects.particles(it)
        }
        val listener = Listener(player)
        val status = player?.let { status(it, run, listener) }
        allay.scope.launch(Dispatchers.IO) {
            var failure: Throwable? = null
            try {
                allay.identity.ensure()
                allay.service.chat(run, text, listener)
            } catch (error: Throwable) {
                failure = error
            } finally {
                allay.quota.spent(asker.uuid, run.cost)
                allay.usage.ran(asker.uuid, run, Asked.of(mode, public), if (failure == null) run.elapsedMillis else null)
                allay.platform.scheduler.main {
                    status?.close()
                    player?.status("")
                    running.remove(key(sender), run)
                    if (failure == null) answered(sender, run, public, feedback)
                    else if (failure is CancellationException || run.cancelled) Unit
                    else fail(sender, lang, failure)
                }
            }
        }
    }

    /** Shows the answer, its buttons and commands. */
    private fun answered(sender: Audience, run: Run, public: Boolean, feedback: Boolean) {
        val text = run.answer().trim()
        val player = sender as? PlayerAudience
        val readers: List<Audience> = if (public && player != null) viewers(player) else listOf(sender)
        for (reader in readers) {
            val lang = allay.locales.of(reader)
            if (text.isEmpty() && run.commands == null) lang.send(reader, "messages.no_answer")
            for (line in text.lines().filter { it.isNotBlank() }) {
                if (reader is PlayerAudience) reader.send(allay.clicks.answer(run, reader, line))
                else reader.send(Legacy.color(line))
            }
            if (reader is PlayerAudience) allay.clicks.show(reader, run.buttons.toList())
        }
        run.commands?.commands?.forEach { line ->
            // An askx answer's commands run as the player; the console only sees them.
            if (player == null) sender.send(line)
            else if (!player.perform(line)) allay.locales.of(player).send(player, "messages.command_failed", "command" to line)
        }
        player?.let {
            allay.effects.play(it, Cue.ANSWER, 1f, 1f)
            if (feedback) tip(it)
        }
    }

    /** Tells the error in words; admins also get a hint of what to do. */
    private fun fail(sender: Audience, lang: Lang, error: Throwable) {
        if (error !is ApiErrorException) allay.platform.log.warning("An ask failed: ${allay.credentials.scrub(error.toString())}")
        val zone = allay.billing.zone(sender)
        sender.send(Legacy.color(allay.credentials.scrub(ErrorHandler.message(lang, error, zone))))
        allay.billing.hint(sender, error)
        (sender as? PlayerAudience)?.let { allay.effects.play(it, Cue.ERROR, 1f, 1f) }
    }

    /** The chat-mode tip, with a button that turns chat mode on and one that hides the tips. */
    private fun tip(player: PlayerAudience) {
        val lang = allay.locales.of(player)
        lang.send(player, "messages.chat_tip")
        allay.clicks.show(player, listOf(
            Button.ChatMode(lang.text("messages.chat_tip_on")),
            Button.HideTips(lang.text("messages.chat_tip_hide")),
        ))
    }

    /** Animates the status line of [run] for [player] until closed. */
    private fun status(player: PlayerAudience, run: Run, listener: Listener): AutoCloseable {
        val format = StatusFormat(run.lang)
        val spinner = Spinner(SPINNER)
        var tick = 0L
        return allay.platform.scheduler.every(0, STATUS_TICKS) {
            val verb = listener.doing ?: run.verbs.at(run.elapsedMillis)
            player.status(Legacy.color(format.line(spinner.frame(tick++), verb, run.phase, run.elapsedMillis / 1000,
                run.input.get(), run.output, run.reconnecting)))
        }
    }

    /** What the stream shows as it goes. */
    private inner class Listener(private val player: PlayerAudience?) : Service.Listener {
        /** The last tool's label, shown instead of a verb until the answer goes on. */
        @Volatile
        var doing: String? = null

        override fun text(run: Run, text: String) {
            doing = null
        }

        override fun tool(run: Run, name: String, args: JsonObject, output: ToolOutput) {
            doing = Legacy.strip(Legacy.color(ToolLabels.label(run.lang, name, args) { allay.game.itemName(it, player?.locale) }))
        }

        override fun expansion(run: Run, tool: String, provider: String) {
            val player = player ?: return
            allay.platform.scheduler.main { allay.locales.of(player).send(player, "messages.expansion_used", "expansion" to provider) }
        }
    }

    /** The players who see an `/askall` of [player]: every one online who can see them. */
    private fun viewers(player: PlayerAudience): List<PlayerAudience> =
        allay.platform.players.filter { it == player || allay.platform.visible(it, player) }

    private fun key(sender: Audience) = sender.uuid?.toString() ?: Service.CONSOLE

    private companion object {
        const val SPINNER = "⠋⠙⠹⠸⠼⠴⠦⠧⠇⠏"
        const val STATUS_TICKS = 2L
    }
}
