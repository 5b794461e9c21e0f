/*
 * Serves the memory commands: builds memory windows for players and chat lines for other senders,
 * and saves, edits, pins and forgets memories through the service. Each entry point hands its work
 * to load (for a window) or request (for chat lines), which run the service calls in a coroutine
 * on scope and then pass the result to the platform's main scheduler. Many actions end by queueing
 * open or show on the main scheduler, so the board or the memory is rebuilt from fresh service
 * data rather than patched. Form.parse turns the `tags | title | text` line into its parts;
 * create, edit and change use it together with the inputs from fields. The ButtonStore keeps the
 * way-point behind a player's button so the command only carries a short reference.
 */
package chat.allay.core

import chat.allay.core.tools.Button
import chat.allay.core.tools.ButtonStore
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.QuickNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The `/allay memory` commands: the memory windows for players, chat lines for other senders, and
 * saving, editing, pinning and forgetting memories.
 */
class MemoryCommands(
    private val platform: Platform,
    private val locales: Locales,
    private val service: Service<*>,
    private val scope: CoroutineScope,
    private val store: ButtonStore,
) {

    /** Resets the sender's conversation session. */
    fun newSession(sender: Audience): Boolean = request(sender) { lang ->
        service.resetSession(userId(sender))
        // The session reset runs inside the coroutine, and only when it returns without error does
        // this single line reach the sender.
        listOf(Legacy.color(lang.text("memory.session_cleared")))
    }

    /** Opens the memory window, filtered to one tag if given. Senders without a window get the chat
     *  list instead. */
    fun open(
        sender: Audience,
        tag: String? = null,
    ): Unit {
        // Non-players get the numbered chat list, and any tag argument is dropped for them.
        if (sender !is PlayerAudience) {
            list(sender)
            return
        }

        // The memory list is fetched inside load's coroutine, so each opening reads the current
        // memories from the service.
        load(sender) { lang ->
            val memories = service.memories(userId(sender))
            // With a tag, only memories carrying that exact tag are listed; without one, shown is
            // the whole list.
            val shown = tag?.let { chosen -> memories.filter { chosen in it.tags } } ?: memories
            val buttons =
                buildList {
                    add(Window.button(lang, "memory.window.add", "memory.window.add_hover", "/allay memory new"))
                    // A filtered view offers a way back to all memories in place of the tag chips.
                    if (tag != null) {
                        add(
                            Window.button(lang, "memory.window.all_tags", "memory.window.all_tags_hover", "/allay memory"),
                        )
                    } else {
                        // Chips come from the full memory list, not from the filtered one, and
                        // each command reopens the board filtered to that tag.
                        for ((chip, count) in tags(memories)) {
                            add(
                                Window.Button(
                                    label = Legacy.withText("&b#\u0000 &7($count)", chip),
                                    tooltip = Legacy.withText(lang.text("memory.window.tag_hover", "tag" to "\u0000"), chip),
                                    width = 300,
                                    command = "/allay memory tag $chip",
                                ),
                            )
                        }
                    }
                    // The memory buttons follow ordered, which needs the player's position to sort
                    // the memories placed in the same dimension.
                    for (memory in ordered(shown, sender.position)) {
                        /* Long labels are cut to fit, ending in an ellipsis. */
                        val label = memory.label.let { if (it.length > LABEL) it.take(LABEL - 1) + "\u2026" else it }
                        add(
                            Window.Button(
                                label = Legacy.withText(icon(memory) + "\u0000", label),
                                tooltip =
                                    Legacy.withText(
                                        lang.text("memory.window.open_hover", "text" to "\u0000"),
                                        memory.text,
                                    ),
                                width = 300,
                                command = "/allay memory show ${memory.id}",
                            ),
                        )
                    }
                    // Clearing is offered only on the unfiltered board with at least one memory,
                    // so it never appears under a tag filter.
                    if (tag == null && shown.isNotEmpty()) {
                        add(
                            Window.button(
                                lang,
                                "memory.window.clear",
                                "memory.window.clear_hover",
                                "/allay memory clear",
                            ),
                        )
                    }
                }

            val about =
                when {
                    // An empty store takes precedence over the tag message, so a filtered view of
                    // no memories still reads as empty.
                    memories.isEmpty() -> lang.text("memory.empty")
                    tag != null -> Legacy.withText(lang.text("memory.window.tagged", "tag" to "\u0000", "count" to shown.size), tag)
                    else -> lang.text("memory.window.about", "count" to memories.size)
                }
            // Exit goes up one level: from a filtered view back to the board, and from the board
            // to the main command.
            Window(
                title = lang.text("memory.window.title"),
                paragraphs = listOf(about),
                buttons = buttons,
                columns = 1,
                maxWidth = 400,
                exit =
                    Window.button(
                        lang,
                        "windows.back",
                        "windows.back_hover",
                        if (tag == null) "/allay" else "/allay memory",
                    ),
            )
        }
    }

    /** One memory: its words, kind, tags, place and distance, with its actions. */
    fun show(
        player: PlayerAudience,
        id: String,
    ): Unit = load(player) { lang ->
        val memory = service.memories(userId(player)).find { it.id == id } ?: return@load reopen(player)
        // Position is read once, so the distance and the way button are judged against the same
        // spot.
        val here = player.position
        // Horizontal distance only, with y ignored and the result rounded; a place at x=3, z=4
        // seen from x=0, z=0 gives 5. Places in another dimension give null.
        val distance =
            memory.place
                ?.takeIf { it.dimension == here.dimension }
                ?.let { Math.round(Math.hypot((it.x - here.x).toDouble(), (it.z - here.z).toDouble())) }
        // Category wins, then kind, then a default that depends on the place: category "farm"
        // gives "category_farm", and no category, no kind and a place give "place".
        val kind = memory.category?.let { "category_$it" } ?: memory.kind ?: if (memory.place == null) "fact" else "place"

        val paragraphs =
            buildList {
                // Title, text and tags are passed to Legacy.withText as separate values rather
                // than put into the lang.text template.
                memory.title?.let { add(Legacy.withText("&6\u0000", it)) }
                add(Legacy.withText("&f\u0000", memory.text))
                add(lang.text("memory.window.kind", "kind" to lang.text("memory.kinds.$kind")))
                // The tags line appears only when the memory has at least one tag.
                memory.tags.takeIf { it.isNotEmpty() }?.let {
                    add(Legacy.withText(lang.text("memory.window.tags", "tags" to "\u0000"), it.joinToString(" ") { t -> "#$t" }))
                }
                memory.place?.let {
                    add(
                        lang.text(
                            "memory.window.place",
                            "x" to it.x,
                            "y" to it.y,
                            "z" to it.z,
                            "dimension" to lang.text("dimensions.${it.dimension}"),
                        ),
                    )
                }
                // The distance line is added only when distance is not null, so it is missing for
                // a memory without a place or in another dimension.
                distance?.let { add(lang.text("memory.window.away", "blocks" to it)) }
            }

        val buttons =
            buildList {
                /* Only a place in the player's own dimension gets a way button. */
                memory.place?.takeIf { it.dimension == here.dimension }?.let { to ->
                    val ref = store.add(player.uuid, Button.Point("", to.x, to.y, to.z, to.dimension))
                    add(
                        Window.button(
                            lang,
                            "memory.window.way",
                            "memory.window.way_hover",
                            "/allay do $ref",
                        ),
                    )
                }
                // Exactly one of pin or unpin is offered, matching the memory's current state.
                if (memory.pinned) {
                    add(Window.button(lang, "memory.window.unpin", "memory.window.unpin_hover", "/allay memory unpin ${memory.id}"))
                } else {
                    add(Window.button(lang, "memory.window.pin", "memory.window.pin_hover", "/allay memory pin ${memory.id}"))
                }
                add(Window.button(lang, "memory.window.edit", "memory.window.edit_hover", "/allay memory edit ${memory.id}"))
                add(Window.button(lang, "memory.window.forget", "memory.window.forget_hover", "/allay memory forget ${memory.id}"))
            }

        Window(
            title = lang.text("memory.window.one"),
            paragraphs = paragraphs,
            buttons = buttons,
            columns = 1,
            maxWidth = 400,
            exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay memory"),
        )
    }

    /** Shows the form for adding a memory. */
    fun create(player: PlayerAudience) {
        // Nothing is loaded from the service, so the form is built and shown directly on the
        // caller's thread.
        val lang = locales.of(player)
        // The names in FORM match the ids of the inputs from fields, in the order Form.parse reads
        // them.
        player.show(
            Window(
                title = lang.text("memory.window.add_title"),
                paragraphs = listOf(lang.text("memory.window.add_about")),
                buttons =
                    listOf(
                        Window.button(
                            lang,
                            "memory.window.save",
                            "memory.window.save_hover",
                            "/allay memory add $FORM",
                            width = 150,
                        ),
                        Window.button(
                            lang,
                            "memory.window.save_here",
                            "memory.window.save_here_hover",
                            "/allay memory here $FORM",
                            width = 150,
                        ),
                    ),
                columns = 2,
                maxWidth = 400,
                fields = fields(lang),
                exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay memory"),
            ),
        )
    }

    /** Shows the edit form for one memory, filled with its current values. */
    fun edit(
        player: PlayerAudience,
        id: String,
    ): Unit = load(player) { lang ->
        val memory = service.memories(userId(player)).find { it.id == id } ?: return@load reopen(player)

        Window(
            title = lang.text("memory.window.edit_title"),
            paragraphs = listOf(lang.text("memory.window.edit_about")),
            buttons =
                listOf(
                    Window.button(
                        lang,
                        "memory.window.save_edit",
                        "memory.window.save_edit_hover",
                        "/allay memory change ${memory.id} $FORM",
                    ),
                ),
            columns = 1,
            maxWidth = 400,
            fields = fields(lang, memory),
            exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay memory show ${memory.id}"),
        )
    }

    /**
     * Handles the edit form's submission: it parses the line, checks the text length, and sends
     * text, title and tags as one change.
     */
    fun change(
        player: PlayerAudience,
        id: String,
        form: String,
    ) {
        // Form.parse needs two `|` separators; with fewer, nothing is sent to the service.
        val parsed =
            Form.parse(form) ?: run {
                /* A form without all three parts reopens the memory unchanged. */
                show(player, id)
                return
            }
        // Same minimum as remember: text shorter than 3 characters is refused with the usage
        // message.
        if (parsed.third.length < 3) {
            locales.of(player).send(player, "memory.remember_usage")
            return
        }

        val changes =
            buildJsonObject {
                // Text and title are cut to the input limits, and the title is sent as typed even
                // when it is empty.
                put("text", parsed.third.take(MAX_TEXT))
                put("title", parsed.second.take(MAX_TITLE))
                // Tags arrive already split, cleaned, deduplicated and capped at five by
                // Form.parse.
                putJsonArray("tags") { parsed.first.forEach { add(it) } }
            }
        // The memory id is passed through unchecked, and the service decides whether it exists.
        changed(player, id, changes)
    }

    /** Pins or unpins a memory. */
    fun pin(
        player: PlayerAudience,
        id: String,
        pinned: Boolean,
    ): Unit = changed(player, id, buildJsonObject { put("pinned", pinned) })

    /** Applies the changes and reopens the memory; a full pin list is answered in chat. */
    private fun changed(
        player: PlayerAudience,
        id: String,
        changes: JsonObject,
    ) {
        // On success no chat line is sent and show is queued to reopen the updated memory.
        request(player) { lang ->
            try {
                service.change(userId(player), id, changes)
                // Runs only after service.change returned, so the window that opens reflects the
                // change.
                platform.scheduler.main { show(player, id) }
                emptyList()
            } catch (error: ApiErrorException) {
                // Only a full pin list becomes a chat line; any other API error is rethrown, so
                // request reports it through ErrorHandler.
                if (error.apiError.code != "MEMORY_PINS_FULL") throw error
                listOf(Legacy.color(lang.text("memory.pins_full")))
            }
        }
    }

    /**
     * Builds the three inputs shared by create and edit; without a memory each default is empty.
     */
    private fun fields(
        lang: Lang,
        memory: Service.Memory? = null,
    ): List<Window.Input> = listOf(
        Window.Input(
            id = "text",
            label = lang.text("memory.window.field"),
            maxLength = MAX_TEXT,
            width = 300,
            default = memory?.text.orEmpty(),
        ),
        Window.Input(
            id = "title",
            label = lang.text("memory.window.field_title"),
            maxLength = MAX_TITLE,
            width = 300,
            default = memory?.title.orEmpty(),
        ),
        Window.Input(
            id = "tags",
            label = lang.text("memory.window.field_tags"),
            maxLength = 120,
            width = 300,
            default = memory?.tags?.joinToString(", ").orEmpty(),
        ),
    )

    /** Asks before clearing every memory. */
    fun confirmClear(player: PlayerAudience) {
        // Like create, this window needs no service data and is shown at once; clearing only
        // happens through the confirm command.
        val lang = locales.of(player)
        player.show(
            Window(
                title = lang.text("memory.window.clear_title"),
                paragraphs = listOf(lang.text("memory.window.clear_about")),
                buttons =
                    listOf(
                        Window.button(
                            lang,
                            "memory.window.clear_yes",
                            "memory.window.clear_hover",
                            "/allay memory clear confirm",
                        ),
                    ),
                columns = 1,
                maxWidth = 400,
                exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay memory"),
            ),
        )
    }

    /** The memories as chat lines, one line each. */
    private fun list(sender: Audience): Boolean = request(sender) { lang ->
        val memories = service.memories(userId(sender))
        // An empty list gets a single line and no header.
        if (memories.isEmpty()) return@request listOf(Legacy.color(lang.text("memory.empty")))

        // Lines are numbered from 1 in the service's order, unlike the window, which uses ordered.
        val lines = memories.mapIndexed { i, m -> line(lang, i + 1, m) }
        (listOf(lang.text("memory.header")) + lines).map(Legacy::color)
    }

    /** Reopens the board instead of a window for a memory that is gone. */
    private fun reopen(player: PlayerAudience): Window? {
        // Returning null makes load show nothing; the board is queued to open instead, and open
        // then loads it afresh.
        platform.scheduler.main { open(player) }
        return null
    }

    private fun line(
        lang: Lang,
        n: Int,
        memory: Service.Memory,
    ): String {
        // A memory "iron here" with tags [ore, cave] gives "iron here #ore #cave", with the star
        // prefix when it is pinned.
        val body = (if (memory.pinned) "\u2605 " else "") + memory.text + memory.tags.joinToString("") { " #$it" }
        val place = memory.place
        // Memories with a place use the longer template with coordinates and the translated
        // dimension name.
        return if (place != null) {
            lang.text(
                "memory.line_place",
                "n" to n,
                "text" to body,
                "x" to place.x,
                "y" to place.y,
                "z" to place.z,
                "dimension" to lang.text("dimensions.${place.dimension}"),
            )
        } else {
            lang.text("memory.line", "n" to n, "text" to body)
        }
    }

    /**
     * Takes a note, with a place when the text names one or, if asked, the player's position.
     */
    fun remember(
        sender: Audience,
        typed: String,
        here: Boolean = false,
    ): Boolean {
        // When the form is missing, the whole trimmed line becomes the text.
        val lang = locales.of(sender)
        /* `tags | title | text`; a line without the form is all text, with no tags and no title. */
        val (tags, title, text) = Form.parse(typed) ?: Triple(emptyList(), "", typed.trim())
        // Text shorter than 3 characters is refused; true is still returned, so the command counts
        // as handled.
        if (text.length < 3) {
            lang.send(sender, "memory.remember_usage")
            return true
        }

        // Only players can have a place; other senders always save without one.
        val player = sender as? PlayerAudience
        val place: Service.Place? =
            if (player == null) {
                null
            } else {
                // With `here`, the player's full position is used and its dimension is left null,
                // so place fills in the player's dimension.
                val position = player.position
                /* A place named in the text wins over the player's position. */
                QuickNote.spot(text)?.let { place(player, it) }
                    ?: if (here) place(player, QuickNote.Spot(position.x, position.y, position.z, null)) else null
            }
        // An empty title is sent as null rather than as an empty string.
        return save(sender, text, place, title = title.ifEmpty { null }, tags = tags)
    }

    /**
     * Saves a note against an explicit place, answering in chat rather than reopening the board.
     */
    fun rememberAt(
        player: PlayerAudience,
        text: String,
        x: Int,
        y: Int,
        z: Int,
        dimension: String?,
    ): Boolean {
        // Only the player's dimension and world are read here; the coordinates come from the
        // arguments.
        val here = player.position
        // An unknown or missing dimension name falls back to the player's own dimension.
        val where = Dimensions.normalize(dimension) ?: here.dimension
        return save(
            player,
            text,
            Service.Place(x, y, z, where, world = here.world.takeIf { where == here.dimension }),
            window = false,
        )
    }

    /**
     * Shared by remember and rememberAt; text and title are cut to their limits before the service
     * call.
     */
    private fun save(
        sender: Audience,
        text: String,
        place: Service.Place?,
        window: Boolean = true,
        title: String? = null,
        tags: List<String> = emptyList(),
    ): Boolean = request(sender) { lang ->
        try {
            /* From the board the board reopens; otherwise the answer is a chat line. */
            val memory = service.remember(userId(sender), text.take(MAX_TEXT), place, title?.take(MAX_TITLE), tags)
            // Only a player saving with window set gets the board back, and then no chat line is
            // sent.
            if (window && sender is PlayerAudience) {
                platform.scheduler.main { open(sender) }
                return@request emptyList()
            }

            // The reply uses the place the service returned, not the one that was sent.
            val saved = memory.place
            if (saved == null) {
                listOf(Legacy.withText(lang.text("memory.remembered", "text" to "\u0000"), memory.text))
            } else {
                listOf(
                    Legacy.withText(
                        lang.text(
                            "memory.noted",
                            "text" to "\u0000",
                            "x" to saved.x,
                            "y" to saved.y,
                            "z" to saved.z,
                            "dimension" to lang.text("dimensions.${saved.dimension}"),
                        ),
                        memory.text,
                    ),
                )
            }
        } catch (error: ApiErrorException) {
            // A full memory store becomes a chat line; any other API error goes on to request's
            // failure handler.
            if (error.apiError.code == "MEMORY_FULL") listOf(Legacy.color(lang.text("memory.full"))) else throw error
        }
    }

    /**
     * Fills the gaps in a spot from the player: a spot with no y and no dimension takes the
     * player's y and dimension, and so also the player's world.
     */
    private fun place(
        player: PlayerAudience,
        spot: QuickNote.Spot,
    ): Service.Place {
        val here = player.position
        // The world is kept only when the resolved dimension is the player's own, as in
        // rememberAt.
        val dimension = spot.dimension ?: here.dimension
        return Service.Place(
            x = spot.x,
            y = spot.y ?: here.y,
            z = spot.z,
            dimension = dimension,
            world = here.world.takeIf { dimension == here.dimension },
        )
    }

    /** Forgets a memory, then reopens the board. */
    fun forget(
        player: PlayerAudience,
        id: String?,
    ): Boolean = request(player) { _ ->
        service.forget(userId(player), id)
        platform.scheduler.main { open(player) }
        emptyList()
    }

    /** Builds a window off the main thread and shows it on the main thread. */
    private fun load(
        player: PlayerAudience,
        build: suspend (Lang) -> Window?,
    ) {
        // The locale is read before launching, so the coroutine uses the language taken when the
        // call was made.
        val lang = locales.of(player)
        // Both the build and a failure from it are handled inside the coroutine, so the caller
        // returns at once.
        scope.launch {
            runCatching { build(lang) }
                .onSuccess { window -> window?.let { platform.scheduler.main { player.show(it) } } }
                .onFailure { error -> player.send(Legacy.color(ErrorHandler.message(lang, error))) }
        }
    }

    /** Builds chat lines off the main thread and sends them on the main thread. */
    private fun request(
        sender: Audience,
        build: suspend (Lang) -> List<String>,
    ): Boolean {
        // Same pattern as load, but the result is a list of chat lines and an empty list sends
        // nothing.
        val lang = locales.of(sender)
        scope.launch {
            runCatching { build(lang) }
                .onSuccess { lines -> platform.scheduler.main { lines.forEach { sender.send(it) } } }
                .onFailure { error -> sender.send(Legacy.color(ErrorHandler.message(lang, error))) }
        }
        // Always true, returned before build has run or failed.
        return true
    }

    /**
     * Senders without a uuid share one id, Service.CONSOLE, and so share one set of memories.
     */
    private fun userId(sender: Audience) = sender.uuid?.toString() ?: Service.CONSOLE

    /** Pinned first, then memories placed in the player's dimension by distance, then the rest; each
     *  group keeps the reversed list order. */
    private fun ordered(
        memories: List<Service.Memory>,
        here: Protocol.Position,
    ): List<Service.Memory> {
        // Same horizontal distance as in show, but unrounded; null puts a memory in the loose
        // group.
        fun distance(m: Service.Memory): Double? =
            m.place?.takeIf { it.dimension == here.dimension }?.let { Math.hypot((it.x - here.x).toDouble(), (it.z - here.z).toDouble()) }

        // Reversing first, and then partitioning, keeps the reversed order inside each group. For
        // A, B(pinned), C read in that order, the pinned group is B and the rest is C, A.
        val (pinned, rest) = memories.reversed().partition { it.pinned }
        val (placed, loose) = rest.partition { distance(it) != null }
        // sortedBy is stable, so placed memories at equal distance keep the reversed order.
        return pinned + placed.sortedBy(::distance) + loose
    }

    /** The shelf's own subjects — tags worn by more than one memory, most-used first, at most four. */
    private fun tags(memories: List<Service.Memory>): List<Pair<String, Int>> = memories
        .flatMap { it.tags }
        .groupingBy { it }
        .eachCount()
        .filter { it.value > 1 }
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(TAG_BUTTONS)
        .map { it.key to it.value }

    private companion object {
        /**
         * A 45-character label becomes its first 39 characters plus the ellipsis, 40 in all.
         */
        const val LABEL = 40
        const val MAX_TEXT = 500
        const val MAX_TITLE = 40
        const val TAG_BUTTONS = 4
        /**
         * The dollar signs are escaped so the string holds `$(tags) | $(title) | $(text)` as
         * written.
         */
        const val FORM = "\$(tags) | \$(title) | \$(text)"

        /** A star for pinned memories, then a mark for the category, place or kind. */
        fun icon(memory: Service.Memory): String {
            // The pin star comes before the mark, so a pinned memory in a category shows both.
            val pin = if (memory.pinned) "&6\u2605&r " else ""
            val mark =
                when (memory.category) {
                    "storage" -> "\u25a3 "
                    "portal" -> "\u25ce "
                    "base" -> "\u2302 "
                    "farm" -> "\u2618 "
                    "mine" -> "\u26cf "
                    "build" -> "\u2692 "
                    "structure" -> "\u2691 "
                    "villager" -> "\u263a "
                    else ->
                        when {
                            // Without a known category, having a place outranks the kind, so a
                            // placed goal gets the place mark.
                            memory.place != null -> "\u2316 "
                            memory.kind == "goal" -> "\u27b9 "
                            memory.kind == "preference" -> "\u2665 "
                            else -> ""
                        }
                }
            return pin + mark
        }
    }

    /**
     * Parses the `tags | title | text` form; input without two `|` separators is not the form.
     */
    object Form {
        fun parse(typed: String): Triple<List<String>, String, String>? {
            // The limit of 3 keeps any further `|` in the text: "ore base | Mine | dig | deep"
            // gives tags ore and base, title "Mine" and text "dig | deep".
            val parts = typed.split("|", limit = 3)
            if (parts.size < 3) return null
            val tags =
                parts[0]
                    .split(',', ' ')
                    .map { it.trim().removePrefix("#") }
                    .filter { it.isNotEmpty() }

            // Duplicate tags are dropped before the cap, so up to five distinct tags remain, in
            // the order they were typed.
            return Triple(tags.distinct().take(5), parts[1].trim(), parts[2].trim())
        }
    }
}
