/*
 * Routes chat commands to the rest of the Allay core. `run` maps the command name to a handler
 * call, and `/allay` subcommands go through one ordered `when` in `allay`, with `memory` handling
 * the `/allay memory` verbs. Each branch checks the sender type, permission strings and argument
 * counts, then delegates to services reached through the shared `allay` object, so the class keeps
 * no state beyond that reference. `complete` mirrors the subcommands for tab completion and offers
 * only the options the sender's permissions unlock.
 */
package chat.allay.core

/**
 * Command handling for `/ask`, `/askall`, `/askx` and `/allay`.
 */
class Commands(private val allay: Allay<*>) {

    /** Dispatch `/ask`, `/askall`, `/askx` and `/allay …`. */
    fun run(sender: Audience, name: String, args: List<String>): Boolean {
        val text = args.joinToString(" ")
        // Matching is case-insensitive on the command name.
        when (name.lowercase()) {
            "askall" -> allay.handler.ask(sender, text, Run.Mode.ASK, public = true)
            "ask" -> allay.handler.ask(
                sender, text, Run.Mode.ASK,
                feedback = sender is PlayerAudience && text.isNotBlank() && allay.chat.counts(sender),
            )
            "askx" -> allay.handler.ask(sender, text, Run.Mode.ASKX)
            "allay" -> allay(sender, args)
            else -> return false
        }
        // Every recognised name reports true, and only an unknown name returns false.
        return true
    }

    /**
     * The `when` below is first-match-wins, so branch order decides permissions. Branches above
     * `!canAsk` (settings, do, reload, language, chat/hints, privacy, chathistory, billing) are
     * not gated by `allay.ask`, while cancel, close, new, memory and unknown subcommands are. A
     * `reload` without `allay.reload` falls through to those later branches.
     */
    private fun allay(sender: Audience, args: List<String>) {
        val lang = allay.locales.of(sender)
        val sub = args.firstOrNull()?.lowercase()
        val player = sender as? PlayerAudience
        val canAsk = sender.can("allay.ask")
        val privacy = allay.privacy
        val billing = allay.billing
        when {
            // A bare `/allay` opens settings only for players; a console sender falls through to
            // the permission check or usage.
            sub == null && player != null -> allay.game.settings(player)
            sub == "do" && args.size == 2 && player != null -> allay.clicks.press(player, args[1])
            sub == "reload" && sender.can("allay.reload") -> allay.reload(sender)
            sub == "language" || sub == "lang" -> when {
                player == null -> lang.send(sender, "messages.players_only")
                args.size == 1 -> allay.game.languages(player)
                // A false result from `choose` means the code was not accepted, and the reply
                // lists the known codes plus `auto`.
                args.size == 2 -> if (!allay.languages.choose(player, args[1])) {
                    lang.send(sender, "messages.language_unknown",
                        "code" to args[1],
                        "codes" to (allay.languages.codes() + "auto").joinToString(", "))
                }
                else -> usage(sender, lang)
            }
            sub == "chat" || sub == "hints" -> when {
                player == null -> lang.send(sender, "messages.players_only")
                !sender.can("allay.chat") -> lang.send(sender, "messages.no_permission")
                else -> {
                    val settings = allay.settings.of(player.uuid)
                    val current = if (sub == "chat") settings.chat_mode else settings.hints
                    // With no second argument the setting toggles, so `/allay chat` with
                    // `chat_mode` true sets it to false.
                    val wanted = when (args.getOrNull(1)?.lowercase()) {
                        "on" -> true
                        "off" -> false
                        // Any other word calls `usage` and returns from `allay` itself, skipping
                        // the update below.
                        null -> !current
                        else -> return usage(sender, lang)
                    }
                    if (sub == "chat") allay.chat.set(player, wanted) else allay.chat.hints(player, wanted)
                }
            }
            sub == "privacy" -> when {
                args.size == 1 -> privacy.info(sender)
                // The `withdraw` and `erase` forms below require the literal third word `confirm`,
                // and that match is case-sensitive.
                args.size == 2 && args[1].equals("agree", ignoreCase = true) -> privacy.agree(sender)
                args.size == 2 && args[1].equals("decline", ignoreCase = true) -> privacy.decline(sender)
                args.size == 2 && args[1].equals("review", ignoreCase = true) -> privacy.review(sender)
                args.size == 3 && args[1].equals("age", ignoreCase = true) -> privacy.age(sender, args[2])
                args.size == 2 && args[1].equals("withdraw", ignoreCase = true) -> privacy.confirmWithdraw(sender)
                args.size == 3 && args[1].equals("withdraw", ignoreCase = true) && args[2] == "confirm" -> privacy.withdraw(sender)
                // Only players reach `toggleFull`; a console `full toggle` falls to the next
                // branch, which passes "toggle" to `full`.
                args.size == 3 && args[1].equals("full", ignoreCase = true) && args[2].equals("toggle", ignoreCase = true) && player != null ->
                    privacy.toggleFull(player)
                // The optional third argument is passed through, or null when absent.
                args.size in 2..3 && args[1].equals("full", ignoreCase = true) ->
                    privacy.full(sender, args.getOrNull(2))
                args.size == 2 && args[1].equals("erase", ignoreCase = true) -> privacy.confirmSelf(sender)
                args.size == 2 && args[1].equals("export", ignoreCase = true) -> privacy.exportSelf(sender)
                // This self-erase branch sits before the admin branch, so an exact `confirm` is
                // never taken as a player name.
                args.size == 3 && args[1].equals("erase", ignoreCase = true) && args[2] == "confirm" -> privacy.eraseSelf(sender)
                // A third argument that is not a confirmation is treated as a target player, which
                // needs `allay.admin`; non-admins get a permission message rather than usage.
                args.size == 3 && args[1].lowercase() in setOf("export", "erase") ->
                    if (!sender.can("allay.admin")) lang.send(sender, "messages.no_permission")
                    else if (args[1].equals("export", ignoreCase = true)) privacy.export(sender, args[2])
                    else privacy.erase(sender, args[2])
                else -> lang.send(sender, "privacy.usage")
            }
            sub == "chathistory" -> when {
                !sender.can("allay.admin") -> lang.send(sender, "messages.no_permission")
                // Two arguments only ask for confirmation; the reset runs on the three-argument
                // `confirm` form.
                args.size == 2 && args[1].equals("reset", ignoreCase = true) ->
                    lang.send(sender, "chat_history.reset_confirm")
                args.size == 3 && args[1].equals("reset", ignoreCase = true) && args[2] == "confirm" -> {
                    allay.platform.log.info("${sender.name} reset Allay's chat history")
                    // The result arrives in a callback, and the reply is posted through the
                    // platform's main scheduler before it is sent.
                    allay.history.reset { result ->
                        allay.platform.scheduler.main {
                            result.onSuccess { lang.send(sender, "chat_history.reset_done", "count" to it) }
                                .onFailure {
                                    // Shows the API error code when available, otherwise the
                                    // exception's class name, such as `IOException`.
                                    val code = (it as? ApiErrorException)?.apiError?.code ?: it.javaClass.simpleName
                                    lang.send(sender, "chat_history.reset_failed",
                                        "error" to code)
                                }
                        }
                    }
                }
                else -> lang.send(sender, "chat_history.usage")
            }
            // Billing subcommands all require `allay.admin`, and a wrong argument count shows
            // usage.
            sub == "link" || sub == "status" || sub == "locale" || sub == "init" ->
                when {
                    !sender.can("allay.admin") -> lang.send(sender, "messages.no_permission")
                    sub == "link" && args.size == 1 -> billing.link(sender)
                    sub == "init" && args.size == 1 -> billing.init(sender)
                    sub == "status" && args.size == 1 -> billing.status(sender)
                    // `locale` accepts an optional second argument, passed as null when absent.
                    sub == "locale" && args.size <= 2 -> billing.locale(sender, args.getOrNull(1))
                    else -> usage(sender, lang)
                }
            !canAsk -> lang.send(sender, "messages.no_permission")
            sub == "cancel" && args.size == 1 -> allay.handler.cancel(sender)
            // For a non-player sender the safe call does nothing.
            sub == "close" && args.size == 1 -> (sender as? PlayerAudience)?.closeWindow()
            sub == "new" && args.size == 1 -> allay.memory.newSession(sender)
            sub == "memory" -> memory(sender, player, args.drop(1))
            else -> usage(sender, lang)
        }
    }

    /**
     * Receives the arguments after `memory`, so `verb` is the first of them.
     */
    private fun memory(sender: Audience, player: PlayerAudience?, args: List<String>) {
        val memory = allay.memory
        val verb = args.firstOrNull()?.lowercase()
        // Joins everything after the verb into the text used by `add` and `here`.
        val rest = args.drop(1).joinToString(" ")
        when {
            verb == null -> memory.open(sender)
            // `add` is the only verb that works for non-players; every verb after the next check
            // needs a player.
            verb == "add" -> memory.remember(sender, rest)
            player == null -> allay.locales.of(sender).send(sender, "messages.players_only")
            verb == "here" -> memory.remember(player, rest, here = true)
            verb == "new" -> memory.create(player)
            verb == "show" && args.size == 2 -> memory.show(player, args[1])
            verb == "tag" && args.size == 2 -> memory.open(player, args[1].lowercase())
            verb == "pin" && args.size == 2 -> memory.pin(player, args[1], pinned = true)
            verb == "unpin" && args.size == 2 -> memory.pin(player, args[1], pinned = false)
            verb == "edit" && args.size == 2 -> memory.edit(player, args[1])
            // Takes the id plus the remaining words as new text, which is empty when only the id
            // is given.
            verb == "change" && args.size >= 2 -> memory.change(player, args[1], args.drop(2).joinToString(" "))
            verb == "forget" && args.size == 2 -> memory.forget(player, args[1])
            verb == "clear" && args.size == 1 -> memory.confirmClear(player)
            // Confirmation passes null in place of an id; any further arguments after `confirm`
            // are ignored.
            verb == "clear" && args.getOrNull(1) == "confirm" -> memory.forget(player, null)
            else -> memory.open(sender)
        }
    }

    private fun usage(sender: Audience, lang: Lang) {
        lang.send(sender, "messages.allay_usage")
        // Admins get a second usage message listing admin subcommands.
        if (sender.can("allay.admin")) lang.send(sender, "messages.allay_admin_usage")
    }

    /**
     * Tab completions for `/allay`, filtered by the prefix of the last argument.
     */
    fun complete(sender: Audience, name: String, args: List<String>): List<String> {
        // Only `/allay` is completed, and an empty argument list gets no suggestions.
        if (!name.equals("allay", ignoreCase = true) || args.isEmpty()) return emptyList()
        val platform = allay.platform
        val options: List<String> = when {
            // First-level suggestions are built from the sender's permissions.
            args.size == 1 -> buildList {
                if (sender is PlayerAudience) add("language")
                if (sender.can("allay.chat")) addAll(listOf("chat", "hints"))
                if (sender.can("allay.ask")) addAll(listOf("cancel", "new", "memory", "privacy"))
                if (sender.can("allay.reload")) add("reload")
                if (sender.can("allay.admin")) addAll(listOf("status", "link", "locale", "init", "chathistory"))
            }
            args.size == 2 && args[0].equals("locale", true) && sender.can("allay.admin") ->
                platform.players.filter { platform.visible(sender, it) }.map { it.name }
            args.size == 2 && args[0].lowercase() in setOf("chat", "hints") -> listOf("on", "off")
            args.size == 2 && args[0].equals("chathistory", true) && sender.can("allay.admin") -> listOf("reset")
            args.size == 2 && args[0].lowercase() in setOf("language", "lang") ->
                allay.languages.codes() + "auto"
            // Privacy verbs are suggested regardless of permission.
            args.size == 2 && args[0].equals("privacy", true) ->
                listOf("agree", "withdraw", "full", "export", "erase")
            args.size == 3 && args[0].equals("privacy", true) && args[1].equals("full", true) -> listOf("on", "off")
            // Any other third argument under `privacy` suggests visible player names for admins,
            // because the `full` case above matched first.
            args.size == 3 && args[0].equals("privacy", true) && sender.can("allay.admin") ->
                platform.players.filter { platform.visible(sender, it) }.map { it.name }
            else -> emptyList()
        }
        // Case-insensitive prefix filter on the last argument, so ["pr"] yields "privacy" and an
        // empty last argument keeps every option.
        return options.filter { it.startsWith(args.last(), ignoreCase = true) }
    }
}
