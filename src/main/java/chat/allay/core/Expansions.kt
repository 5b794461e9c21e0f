/*
 * Holds the expansions handed in through the host API. It checks each one with read before storing
 * it by id, and counts every change in a revision number. active() filters the stored set against
 * the current config, and offering, naming, prompts and tool runs all work from that filtered
 * list. A tool call goes through run, which checks permissions again and either returns output at
 * once or hands back a pending stage. The caller must then pass that stage to finish, which waits
 * for it with a timeout. Results become JSON capped at MAX_RESULT characters.
 */
package chat.allay.core

import chat.allay.core.tools.Catalog
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.ToolScope
import chat.allay.expansion.AllayApi
import chat.allay.expansion.AllayExpansion
import chat.allay.expansion.AllayExpansions
import chat.allay.expansion.AllayTool
import chat.allay.expansion.Args
import chat.allay.expansion.ItemInfo
import chat.allay.expansion.ToolCall
import chat.allay.expansion.ToolException
import chat.allay.expansion.ToolResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger

/**
 * Registered expansions behind one switch: the tools the AI may use within the asker's permissions,
 * and the items of the `Custom` catalog kind. An expansion that throws is refused alone.
 */
class Expansions(
    private val log: Logger,
    private val config: () -> Config,
    private val platform: () -> Platform?,
    private val language: (PlayerAudience) -> String = PlayerAudience::locale,
) : AllayExpansions.Host {

    /** One accepted expansion: its safe name, its tools keyed by wire name, its items, its prompt text. */
    class Loaded(
        val expansion: AllayExpansion,
        val id: String,
        val name: String,
        val version: String,
        val tools: Map<String, Tool>,
        val items: List<ItemInfo>,
        val prompt: String?,
    )

    /** One registered tool by its wire name. */
    class Tool(val wire: String, val expansion: String, val tool: AllayTool, val description: String, val schema: JsonObject, val access: AllayTool.Access)

    /**
     * Keyed by expansion id, so registering an id again replaces the earlier entry. It is
     * concurrent so that registering can happen while active() reads.
     */
    private val loaded = ConcurrentHashMap<String, Loaded>()
    /**
     * A refused register does not bump this counter, and neither does an unregister of an unknown
     * id.
     */
    private val changes = AtomicInteger()

    /** Counts registrations, removals and reloads. */
    val revision: Int get() = changes.get()

    /**
     * The same literal is the version that read checks each expansion's requirement against.
     */
    override fun apiVersion(): String = "2.0.0"

    override fun register(expansion: AllayExpansion) {
        // For example, count(1, "tool") gives "1 tool" and count(0, "item") gives "0 items".
        fun count(n: Int, word: String): String = "$n $word" + if (n == 1) "" else "s"
        val entry = try {
            read(expansion)
        } catch (e: Throwable) {
            // id() may itself be what threw, so it is called again under runCatching, with the
            // class name as the fallback.
            val id = runCatching { expansion.id() }.getOrNull() ?: expansion.javaClass.name
            val message = e.message ?: e.javaClass.simpleName
            log.warning("❌ Expansion $id refused: $message")
            return
        }
        // Reached only after read succeeds, so a refused re-registration leaves any earlier entry
        // with that id in place.
        loaded[entry.id] = entry
        changes.incrementAndGet()
        val version = entry.version.takeIf(String::isNotEmpty)?.let { " $it" } ?: ""
        // For example: "Expansion Shop 1.2 is on: 2 tools, 1 item, a prompt".
        log.info("Expansion ${entry.name}$version is on: ${count(entry.tools.size, "tool")}, " + count(entry.items.size, "item") + if (entry.prompt != null) ", a prompt" else "")
    }

    override fun unregister(id: String) {
        // An id that is not stored returns here without logging or changing the revision.
        val gone = loaded.remove(id) ?: return
        changes.incrementAndGet()
        log.info("Expansion ${gone.name} is off")
    }

    /** Re-reads every handed expansion after the config changes. */
    fun reload() {
        // The values are copied first because register writes into the same map. Each successful
        // re-read bumps the counter once, and the line below adds one more, so reloading three
        // expansions adds four.
        loaded.values.toList().forEach { register(it.expansion) }
        changes.incrementAndGet()
    }

    /** The usable set: the master switch on, and not disabled by id. */
    fun active(): List<Loaded> {
        // The config is read on every call, so switch and disabled-list changes apply without a
        // reload.
        val settings = config().expansions
        if (!settings.enabled) return emptyList()
        // Sorting by id makes the order stable, and that order decides which tools survive the
        // MAX_OFFERED cut in offered.
        return loaded.values.filter { it.id !in settings.disabled }.sortedBy { it.id }
    }

    /** Every usable item, its provider beside it. */
    fun items(): List<Pair<String, ItemInfo>> = active().flatMap { expansion -> expansion.items.map { expansion.name to it } }

    /** The usable items as `Custom` catalog entries. */
    fun entries(): List<Catalog.Entry> = items().map { (source, item) ->
        Catalog.Entry(item.id(), Catalog.Kind.CUSTOM, titles = item.names(), source = source, base = item.base(), description = item.description())
    }

    /** The tools Allay offers one asker: inside the cap, visible to them, permitted, by access. */
    fun offered(asker: Audience, mode: Run.Mode, publicOnly: Boolean, task: Boolean): List<Protocol.ExpansionTool> {
        // Task runs and non-player askers are offered no expansion tools.
        if (task || mode == Run.Mode.TASK || asker !is PlayerAudience) return emptyList()
        val player = Player(asker, language(asker))
        // The cap is applied after both filters, so only permitted tools count towards it. Note
        // that offeredTo runs expansion code once per tool.
        return active().flatMap { it.tools.values }
            .filter { allowed(it, asker, mode, publicOnly) && offeredTo(it, player) }
            .take(MAX_OFFERED)
            .map { Protocol.ExpansionTool(it.wire, it.description, it.schema, it.access.name.lowercase(), it.expansion) }
    }

    /** Each given tool's provider name, by tool name. */
    fun names(tools: List<Protocol.ExpansionTool>): Map<String, String> {
        // Maps expansion id to display name. A tool whose expansion is no longer active is left
        // out.
        val given = active().associate { it.id to it.name }
        return tools.mapNotNull { tool -> given[tool.expansion]?.let { tool.name to it } }.toMap()
    }

    /** Each usable expansion's id, name, version and prompt; none in task mode. */
    fun prompts(mode: Run.Mode): List<Protocol.ExpansionInfo> {
        if (mode == Run.Mode.TASK) return emptyList()
        return active().map { Protocol.ExpansionInfo(it.id, it.name, it.version.ifEmpty { null }, it.prompt) }
    }

    /** Access, consent by mode, and the tool's own permission declaration. */
    private fun allowed(tool: Tool, asker: Audience, mode: Run.Mode, publicOnly: Boolean): Boolean = when {
        // In ASKX mode only READ tools pass.
        mode == Run.Mode.ASKX && tool.access != AllayTool.Access.READ -> false
        // In public-only runs the tool must declare inPublic().
        publicOnly && !tool.tool.inPublic() -> false
        // OPERATOR tools need an operator asker. Any other tool passes when it declares no
        // permission, or when the asker has its permission, which defaults to granted.
        tool.access == AllayTool.Access.OPERATOR && !asker.operator -> false
        else -> tool.tool.permission()?.let { asker.can(it, true) } ?: true
    }

    /**
     * Any throw from expansion code is logged and treated as not offered, so one faulty tool
     * cannot break the whole list.
     */
    private fun offeredTo(tool: Tool, asker: chat.allay.expansion.Asker): Boolean =
        try { tool.tool.offeredTo(asker) } catch (e: Throwable) { log.warning("❌ Expansion tool ${tool.wire} failed in offeredTo: $e"); false }

    /** Whether a model-used name is an expansion's by its prefix. */
    fun isExpansionTool(name: String): Boolean = name.startsWith(PREFIX)

    /**
     * Runs one expansion tool, checking the gate again on the way in; a tool that answers later is
     * finished by [finish]. A failure is a [ToolError].
     */
    @Suppress("UNCHECKED_CAST")
    fun run(name: String, scope: ToolScope, mode: Run.Mode, publicOnly: Boolean, args: JsonObject): Started {
        // Only tools of active expansions can be found. If two active expansions share a wire
        // name, the first in id order wins.
        val tool = active().asSequence().mapNotNull { it.tools[name] }.firstOrNull()
            ?: throw ToolError("the tool $name isn't on this server")
        val asker = scope.requireAsker()
        // Automation task scopes are refused before any permission check.
        if (scope.task != null) throw ToolError("automation agents don't use other plugins' tools")
        // This check runs before allowed so that operator-only refusals get their own message.
        if (tool.access == AllayTool.Access.OPERATOR && !asker.operator) throw ToolError("only operators can do this")
        if (!allowed(tool, asker, mode, publicOnly)) throw ToolError("the asker may not use $name here")
        val player = Player(asker, language(asker))
        if (!offeredTo(tool, player)) throw ToolError("$name isn't for the asker right now")
        // plain turns the JSON arguments into plain Kotlin: 3 becomes the Long 3, 3.5 a Double,
        // and "true" as a string stays a String. Every mode other than ASKX reaches the tool as
        // ASK.
        val call = Call(player, Args(plain(args) as Map<String, Any?>), if (mode == Run.Mode.ASKX) ToolCall.Mode.ASKX else ToolCall.Mode.ASK, publicOnly, scope)
        // A ToolException's message is cut to 500 characters. Other exceptions from the tool
        // propagate unchanged.
        val result = try { tool.tool.run(call) ?: throw ToolError("$name returned nothing") }
        catch (error: ToolException) { throw ToolError(error.message?.take(500) ?: "failed") }
        // Exactly one of now and later is set, and that is what finish relies on.
        return result.pending()?.let { Started(name, null, it) } ?: Started(name, output(result), null)
    }

    /** The later half of one start; cancels a tool that outwaits the timeout. */
    fun finish(started: Started, seconds: Long): ToolOutput {
        // Output from a call that finished at once is returned without waiting.
        started.now?.let { return it }
        val later = started.later!!
        val future = future(later)
        val result = try {
            // This blocks the calling thread for up to the given number of seconds.
            future.get(seconds, TimeUnit.SECONDS)
        } catch (timeout: TimeoutException) {
            // The future is cancelled with interruption and the TimeoutException itself is
            // rethrown, not a ToolError.
            future.cancel(true)
            throw timeout
        } catch (failed: ExecutionException) {
            // A ToolException cause becomes a ToolError cut to 500 characters. Any other cause is
            // rethrown as it is, and if there is no cause the ExecutionException itself is thrown.
            throw (failed.cause as? ToolException)?.let { ToolError(it.message?.take(500) ?: "failed") } ?: failed.cause ?: failed
        }
        if (result == null) throw ToolError("${started.name} returned nothing")
        // A result that is pending again is refused, because only one level of deferral is waited
        // on.
        if (result.pending() != null) throw ToolError("${started.name} answered later twice")
        return output(result)
    }

    /** One result in its wire shape, its JSON cut at [MAX_RESULT] characters. */
    private fun output(result: ToolResult): ToolOutput {
        val data = json(result.data())
        val text = data.toString()
        // For example, data that serializes to 9000 characters becomes {"truncated": true, "json":
        // "<first 8000 characters>…"}, so the model receives a string rather than the structure.
        val element = if (text.length <= MAX_RESULT) data else JsonObject(mapOf("truncated" to JsonPrimitive(true), "json" to JsonPrimitive(text.take(MAX_RESULT) + "…")))
        // The summary is made plain, then cut to 60 characters. A missing summary becomes an empty
        // string.
        return ToolOutput(element, result.summary()?.let { Catalog.plain(it) }?.take(60) ?: "")
    }

    /** A stage as a future, bridged when the stage can't convert itself. */
    private fun future(stage: java.util.concurrent.CompletionStage<ToolResult>): CompletableFuture<ToolResult> =
        runCatching { stage.toCompletableFuture() }.getOrElse {
            // This fallback is used when toCompletableFuture throws, which the CompletionStage
            // contract allows. Cancelling the bridged future does not reach the original stage.
            val result = CompletableFuture<ToolResult>()
            stage.whenComplete { value, failure -> if (failure != null) result.completeExceptionally(failure) else result.complete(value) }
            result
        }

    /** The front door for one expansion; any refusal names its reason and refuses it alone. */
    private fun read(expansion: AllayExpansion): Loaded {
        val id = expansion.id()
        // matches requires the whole id to fit, so "Shop" or a 25-character id is refused.
        require(id != null && ID.matches(id)) { "its id must be 1–24 lower-case letters, digits, or underscores, not “$id”" }
        val required = expansion.requiresApi()
        // A requirement is accepted if AllayApi.satisfies it with either the current API line or
        // the older LAST_FIRST line.
        require(AllayApi.satisfies("2.0.0", required) || AllayApi.satisfies(LAST_FIRST, required)) { "it needs expansion API $required, and this Allay has 2.0.0; update Allay" }
        // The name is trimmed and cut to 40 characters. A blank or null name falls back to the id.
        val name = expansion.name()?.trim()?.take(40)?.ifEmpty { null } ?: id
        val tools = expansion.tools() ?: emptyList()
        // Too many tools refuses the whole expansion, not just the extra tools.
        require(tools.size <= MAX_TOOLS) { "it has ${tools.size} tools; at most $MAX_TOOLS" }
        val toolMap = LinkedHashMap<String, Tool>()
        for (tool in tools) {
            val toolName = tool.name()
            require(toolName != null && TOOL.matches(toolName)) { "a tool's name must be 1–32 lower-case letters, digits, or underscores, not “$toolName”" }
            val description = tool.description()?.trim().orEmpty()
            require(description.isNotEmpty() && description.length <= MAX_DESCRIPTION) { "$toolName needs a description of 1–$MAX_DESCRIPTION characters" }
            // The length is checked on the raw text, before any parsing.
            val schemaText = tool.parameters().toJson()
            require(schemaText.length <= MAX_SCHEMA) { "$toolName's schema is over $MAX_SCHEMA characters" }
            // Text that does not parse, and JSON that is not an object, both refuse the expansion
            // here.
            val schema = runCatching { Json.parseToJsonElement(schemaText).jsonObject }.getOrNull()
                ?: throw IllegalArgumentException("$toolName's schema isn't a JSON object")
            // The top-level "type" must be the string "object".
            require((schema["type"] as? JsonPrimitive)?.content == "object") { "$toolName's schema must be of type object" }
            // For example, id "shop" and tool "buy" give the wire name "x_shop_buy".
            val wire = PREFIX + "${id}_$toolName"
            // A tool that declares no access is treated as READ.
            val access = tool.access() ?: AllayTool.Access.READ
            // A repeated tool name overwrites the earlier entry, which makes the map smaller than
            // the list.
            toolMap[wire] = Tool(wire, id, tool, description, schema, access)
        }
        // This check catches that shrinkage.
        require(toolMap.size == tools.size) { "two tools share a name" }
        // Items beyond MAX_ITEMS are dropped without a warning.
        val items = (expansion.items() ?: emptyList()).take(MAX_ITEMS)
        // The prompt is trimmed, and a blank prompt counts as none. One over MAX_PROMPT is kept
        // but cut, with a warning.
        val prompt = expansion.promptExpansion()?.trim()?.ifEmpty { null }?.let { p ->
            if (p.length > MAX_PROMPT) log.warning("Expansion $name's prompt is ${p.length} characters; Allay keeps the first $MAX_PROMPT")
            p.take(MAX_PROMPT)
        }
        // The version is trimmed and cut to 32 characters. A null version becomes empty, which
        // register and prompts treat as absent.
        return Loaded(expansion, id, name, expansion.version()?.trim()?.take(32).orEmpty(), toolMap, items, prompt)
    }

    /** One started call: its output now, or the stage that answers later. */
    class Started(val name: String, val now: ToolOutput?, val later: java.util.concurrent.CompletionStage<ToolResult>?)

    /**
     * The view of one call that is handed to the tool. Its hidden set is a snapshot taken when the
     * call is built.
     */
    private inner class Call(
        private val asker: Player,
        private val args: Args,
        private val mode: ToolCall.Mode,
        private val publicOnly: Boolean,
        private val scope: ToolScope,
    ) : ToolCall {
        /** The players hidden from the asker, read once per call. */
        private val hidden: Set<UUID> = platform()?.let { platform ->
            platform.players.filterNot { platform.visible(asker.audience, it) }.map { it.uuid }.toSet()
        } ?: emptySet()

        override fun asker(): chat.allay.expansion.Asker = asker
        override fun args(): Args = args
        override fun mode(): ToolCall.Mode = mode
        override fun isPublic(): Boolean = publicOnly
        override fun nameOf(player: UUID, name: String): String = scope.nameOf(player, name)
        /**
         * Answers from the snapshot taken when the call was built.
         */
        override fun hides(player: UUID): Boolean = player in hidden
        /**
         * Asks the platform live each time. An unknown player, or a missing platform, gives false,
         * so this can disagree with hides later in a call.
         */
        override fun canSee(player: UUID): Boolean = platform()?.player(player)?.let { platform()?.visible(asker.audience, it) ?: false } ?: false
    }

    /** The asker as expansions see them, read once from the platform. */
    private class Player(val audience: PlayerAudience, private val language: String) : chat.allay.expansion.Asker {
        /**
         * Position, identity, locale and operator flag are fixed at construction. Only
         * hasPermission and unwrap consult the audience live.
         */
        private val at = audience.position
        private val uuid = audience.uuid
        private val name = audience.name
        private val locale = audience.locale
        private val operator = audience.operator

        override fun uuid(): UUID = uuid
        override fun name(): String = name
        override fun locale(): String = locale
        override fun language(): String = language
        override fun isOperator(): Boolean = operator
        override fun hasPermission(permission: String, byDefault: Boolean): Boolean = audience.can(permission, byDefault)
        override fun dimension(): String = at.dimension
        override fun x(): Int = at.x
        override fun y(): Int = at.y
        override fun z(): Int = at.z
        override fun <T : Any> unwrap(type: Class<T>): T? = audience.unwrap(type)
    }

    companion object {
        /**
         * isExpansionTool and every wire name depend on this prefix.
         */
        const val PREFIX = "x_"
        const val MAX_TOOLS = 32
        /**
         * Caps the tools offered to one asker, across all expansions together.
         */
        const val MAX_OFFERED = 32
        const val MAX_DESCRIPTION = 1000
        const val MAX_SCHEMA = 4000
        const val MAX_PROMPT = 2000
        const val MAX_RESULT = 8000
        const val MAX_ITEMS = 500

        private const val LAST_FIRST = "1.3.0"  // an older API line still accepted

        /**
         * Both patterns are used only through matches, which needs a whole-string match.
         */
        private val ID = Regex("[a-z0-9_]{1,24}")
        private val TOOL = Regex("[a-z0-9_]{1,32}")

        /** A JSON value back as plain Kotlin for the tool's `Args`. */
        fun plain(element: JsonElement): Any? = when (element) {
            is JsonNull -> null
            is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
            is JsonArray -> element.map(::plain)
            is JsonObject -> element.mapValues { plain(it.value) }
        }

        /** A handed value as JSON; anything exotic shows as its text rather than failing. */
        fun json(value: Any?): JsonElement = when (value) {
            // Maps and iterables are converted recursively, and map keys become their toString. A
            // UUID, and any value not listed, becomes a JSON string of its text.
            null -> JsonNull
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
            is Iterable<*> -> JsonArray(value.map(::json))
            is Array<*> -> JsonArray(value.map(::json))
            is UUID -> JsonPrimitive(value.toString())
            else -> JsonPrimitive(value.toString())
        }
    }
}
