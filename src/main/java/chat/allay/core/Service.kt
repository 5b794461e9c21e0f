package chat.allay.core

import chat.allay.core.tasks.AgentStore
import chat.allay.core.tools.BUILD_TOOLS
import chat.allay.core.tools.Button
import chat.allay.core.tools.CLIENT_TOOLS
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Death
import chat.allay.core.tools.NOT_OPERATOR
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.ToolScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * The gateway client ([Protocol]): streams one ask into its [Run], runs the client tools the gateway calls,
 * and makes the per-user calls (memory, player data, agents, consent, privacy, chat history).
 *
 * Calls that fail on the way ([Retry.passing]) are tried again within a [Reach]; a host that stays out of reach
 * is [Unreachable], and an error the gateway answered is an [ApiErrorException].
 */
class Service<T : ToolScope>(
    private val http: HttpClient,
    private val credentials: Credentials,
    private val config: () -> Config,
    private val platform: Platform,
    private val expansions: Expansions,
    /** The game's client tools. */
    private val tools: () -> List<ClientTool<T>>,
    /** A tool call's context within a run. */
    private val context: (Run) -> T,
    /** The server facts sent with each ask. */
    private val server: () -> Protocol.Server?,
) : AgentStore.Backend {

    /** What an ask shows while it runs; every callback comes from the stream's thread. */
    interface Listener {
        /** The gateway took the ask ([Run.runId] is set). */
        fun started(run: Run) {}

        /** A piece of the model's reasoning. */
        fun reasoning(run: Run, text: String) {}

        /** A piece of the answer, already added to the run. */
        fun text(run: Run, text: String) {}

        /** A tool ran for the model, or was refused ([ToolOutput.refused]). */
        fun tool(run: Run, name: String, args: JsonObject, output: ToolOutput) {}

        /** An expansion's tool was used for the first time in this run; [provider] is the expansion's name. */
        fun expansion(run: Run, tool: String, provider: String) {}

        /** A button came with the answer, already added to [Run.buttons]. */
        fun button(run: Run, button: Button) {}

        /** The stream broke and is tried again in [seconds]. */
        fun reconnecting(run: Run, seconds: Long) {}

        /** The answer is complete. */
        fun done(run: Run) {}
    }

    /** One memory the gateway keeps for a user. */
    @Serializable
    data class Memory(
        val id: String,
        val text: String,
        val title: String? = null,
        val tags: List<String> = emptyList(),
        val pinned: Boolean = false,
        val place: Place? = null,
        /** storage, portal, base, farm, mine, build, structure, villager … */
        val category: String? = null,
        /** goal, preference, fact or place. */
        val kind: String? = null,
    ) {
        /** How it is listed: the title, else the text. */
        val label: String get() = title?.takeIf { it.isNotBlank() } ?: text
    }

    /** Where a memory is. */
    @Serializable
    data class Place(val x: Int, val y: Int, val z: Int, val dimension: String, val world: String? = null)

    /** A download of everything kept about a user. */
    @Serializable
    data class Export(val url: String, val expires_at: String? = null)

    /** One line of the server's chat for the gateway's `chat_history`. */
    @Serializable
    data class HistoryLine(
        /** The speaker's UUID; null for one who hasn't agreed, named only by [name]. */
        val user: String?,
        val name: String,
        val text: String,
        /** The UUIDs of those who could read it. */
        val readers: List<String>,
        /** A command rather than a chat line. */
        val command: Boolean = false,
        val at: Long = System.currentTimeMillis(),
    )

    private val json = Protocol.json
    private val errors = ErrorParser()

    // ---- the ask ----

    /**
     * Streams one ask of [run] with [message]. Returns once the answer is done; throws [ApiErrorException] for an
     * error the gateway gave, an I/O failure when the stream broke and cannot resume, [Unreachable] when the
     * gateway stayed out of reach, and [CancellationException] once the run is cancelled.
     */
    suspend fun chat(run: Run, message: String, listener: Listener) {
        val cancelled = CompletableDeferred<Unit>()
        run.onCancel = { cancelled.complete(Unit) }
        try {
            val audience = run.asker.uuid?.let { platform.player(it) }
            run.expansionTools = audience?.let { expansions.offered(it, run.mode, run.public, run.task != null) }.orEmpty()
            run.expansionNames = expansions.names(run.expansionTools)
            val body = request(run, message)
            val reach = Reach(REACH_SECONDS)
            while (true) {
                if (run.cancelled) throw CancellationException("cancelled")
                try {
                    val request = if (run.runId == null) start(run, body) else resume(run)
                    withContext(Dispatchers.IO) { open(run, request) }.use { response ->
                        reach.reached()
                        run.reconnecting = false
                        if (read(run, response, listener)) return
                    }
                    throw IOException("the stream ended before the answer was done")
                } catch (error: Exception) {
                    if (run.cancelled || error is CancellationException) {
                        run.runId?.let { id -> runCatching { call("POST", url("runs", id, "cancel"), null, 5) } }
                        throw (error as? CancellationException ?: CancellationException("cancelled"))
                    }
                    // An error frame ends the run; a run that began and can't resume is lost.
                    if (error is Failed) throw error.cause
                    if (run.runId != null && !run.resumable) throw error
                    val wait = reach.next(error) ?: throw if (error is IOException) Unreachable(error) else error
                    run.reconnecting = true
                    listener.reconnecting(run, wait)
                    withTimeoutOrNull(wait * 1000) { cancelled.await() }
                }
            }
        } finally {
            run.onCancel = null
            run.reconnecting = false
            run.call = null
        }
    }

    /** The body of the ask. */
    private fun request(run: Run, message: String): String {
        val asker = run.asker
        val settings = config()
        val user = Protocol.User(
            asker.uuid?.toString() ?: CONSOLE, asker.name, asker.operator, asker.locale, asker.gameMode,
            asker.dimension, asker.position, asker.time, asker.day, asker.weather,
        )
        return json.encodeToString(Protocol.ChatRequest.serializer(), Protocol.ChatRequest(
            request_id = run.requestId,
            mode = run.mode.wire,
            message = message,
            public = run.public,
            language = run.lang.code,
            user = user,
            provider = credentials.block(run.model),
            tools = tools().filter { offered(it, asker) }.map { it.name },
            disabled_tools = GATEWAY_TOOLS.filterNot { settings.tools.enabled(it) },
            expansion_tools = run.expansionTools,
            expansions = expansions.prompts(run.mode),
            task = run.task?.let { Protocol.TaskInfo(it.id, it.kind.wire, it.name, it.depth, it.parent, it.brief) },
            server = server(),
        ))
    }

    /** Whether the model is told of [tool]: a client tool switched on, for operators only when it is theirs. */
    private fun offered(tool: ClientTool<T>, asker: Asker): Boolean {
        val settings = config()
        return tool.name in CLIENT_TOOLS && settings.tools.enabled(tool.name) && (!tool.operator || asker.operator) &&
            (tool.name !in BUILD_TOOLS || settings.building.enabled)
    }

    private fun start(run: Run, body: String): Request = Request.Builder().url(url("chat"))
        .header("Accept", Protocol.EVENT_STREAM)
        .header(Protocol.REQUEST_ID, run.requestId)
        .post(body.toRequestBody(JSON))
        .build()

    private fun resume(run: Run): Request = Request.Builder().url(url("runs", run.runId!!, "events"))
        .header("Accept", Protocol.EVENT_STREAM)
        .header(Protocol.REQUEST_ID, run.requestId)
        .header(Protocol.LAST_EVENT_ID, run.lastEventId.toString())
        .get()
        .build()

    /** Opens the stream, kept on the run so a cancel cuts it. */
    private fun open(run: Run, request: Request): Response {
        val call = http.client.newCall(request)
        run.call = call
        // A cancel between the check above and here still cuts it.
        if (run.cancelled) call.cancel()
        val response = call.execute()
        if (!response.isSuccessful) response.use { throw ApiErrorException(errors.parseErrorFromResponse(it)) }
        return response
    }

    /** Reads frames until `done` (true) or the end of the stream (false). */
    private suspend fun read(run: Run, response: Response, listener: Listener): Boolean {
        val frames = ArrayList<Pair<String, String>>()
        val parser = SseParser { name, data -> frames += name to data }
        val source = response.body.source()
        while (true) {
            val line = withContext(Dispatchers.IO) { source.readUtf8Line() }
            if (line == null) parser.end() else parser.line(line)
            for ((name, data) in frames) {
                val last = try {
                    frame(run, name, data, listener)
                } catch (error: IllegalArgumentException) {
                    // A frame the end of the stream cut in half is read again after a resume.
                    if (line == null) throw IOException("the stream was cut inside a frame", error) else throw error
                }
                if (last) return true
            }
            // Kept only once the frame is handled, so a resume brings back one cut short.
            if (frames.isNotEmpty()) parser.lastId?.toLongOrNull()?.let { run.lastEventId = it }
            frames.clear()
            if (line == null) return false
        }
    }

    /** Applies one frame to the run; true for the last. */
    private suspend fun frame(run: Run, name: String, data: String, listener: Listener): Boolean {
        when (name) {
            "run" -> {
                val info = json.decodeFromString(Protocol.RunInfo.serializer(), data)
                val first = run.runId == null
                run.runId = info.run_id
                run.resumable = info.resumable
                if (first) listener.started(run)
            }
            "model" -> run.model = json.decodeFromString(Protocol.ModelInfo.serializer(), data).model
            "reasoning" -> json.decodeFromString(Protocol.Text.serializer(), data).text.let {
                run.addReasoning(it)
                listener.reasoning(run, it)
            }
            "delta" -> json.decodeFromString(Protocol.Text.serializer(), data).text.let {
                run.addText(it)
                listener.text(run, it)
            }
            "tool_call" -> tool(run, json.decodeFromString(Protocol.ToolCall.serializer(), data), listener)
            "content" -> {
                val content = json.decodeFromString(Protocol.Content.serializer(), data)
                // Unknown block types and buttons of unknown kinds are skipped.
                if (content.type == Protocol.BUTTON) content.button?.let(Protocol::button)?.let {
                    run.buttons += it
                    listener.button(run, it)
                }
            }
            "commands" -> run.commands = json.decodeFromString(Protocol.Commands.serializer(), data)
            "usage" -> json.decodeFromString(Protocol.Usage.serializer(), data).let {
                run.usage(it.input_tokens, it.output_tokens)
                run.cost = it.cost_usd
            }
            "error" -> throw Failed(ApiErrorException(errors.parse(data, null) ?: ApiError("PARSE_ERROR", data.take(200))))
            "done" -> {
                listener.done(run)
                return true
            }
        }
        return false
    }

    /** Runs one tool call and answers it; a replayed call is not run again. */
    private suspend fun tool(run: Run, call: Protocol.ToolCall, listener: Listener) {
        if (!run.handled.add(call.id)) return
        val output = try {
            if (expansions.isExpansionTool(call.name)) expansion(run, call, listener) else client(run, call)
        } catch (error: ToolError) {
            refused(error.message ?: "refused")
        } catch (error: TimeoutException) {
            refused("${call.name} took too long")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            platform.log.warning("❌ Tool ${call.name} failed: ${credentials.scrub(error.toString())}")
            refused("${call.name} failed: ${error.javaClass.simpleName}")
        }
        val result = Protocol.ToolResult(output.result, output.summary, output.refused)
        call("POST", url("runs", run.runId ?: return, "tools", call.id),
            json.encodeToString(Protocol.ToolResult.serializer(), result))
        listener.tool(run, call.name, call.arguments, output)
    }

    private suspend fun client(run: Run, call: Protocol.ToolCall): ToolOutput {
        val tool = tools().firstOrNull { it.name == call.name && config().tools.enabled(it.name) }
            ?: throw ToolError("there is no tool ${call.name} here")
        if (tool.operator && !run.asker.operator) throw ToolError(NOT_OPERATOR)
        return if (tool.offMain) withContext(Dispatchers.IO) { tool.run(context(run), call.arguments) }
        else onMain { tool.run(context(run), call.arguments) }
    }

    private suspend fun expansion(run: Run, call: Protocol.ToolCall, listener: Listener): ToolOutput {
        val started = onMain { expansions.run(call.name, context(run), run.mode, run.public, call.arguments) }
        run.expansionNames[call.name]?.let { if (run.announced.add(call.name)) listener.expansion(run, call.name, it) }
        return withContext(Dispatchers.IO) { expansions.finish(started, EXPANSION_SECONDS) }
    }

    private fun refused(message: String) =
        ToolOutput(buildJsonObject { put("error", message) }, message, refused = true)

    /** Runs [block] on the server thread and hands back what it gave. */
    private suspend fun <R> onMain(block: () -> R): R =
        if (platform.scheduler.onMain) block()
        else suspendCancellableCoroutine { done -> platform.scheduler.main { done.resumeWith(runCatching(block)) } }

    // ---- memory ----

    /** Starts the user's conversation over; memories stay. */
    suspend fun resetSession(user: String) {
        call("DELETE", url("users", user, "session"))
    }

    suspend fun memories(user: String): List<Memory> =
        decode(call("GET", url("users", user, "memories")), "memories", ListSerializer(Memory.serializer()))

    /** Changes one memory: `{"pinned":…}` or `{"text","title","tags"}`. */
    suspend fun change(user: String, id: String, changes: JsonObject) {
        call("PATCH", url("users", user, "memories", id), changes.toString())
    }

    suspend fun remember(user: String, text: String, place: Place?, title: String?, tags: List<String>): Memory {
        val body = buildJsonObject {
            put("text", text)
            place?.let { put("place", json.encodeToJsonElement(Place.serializer(), it)) }
            title?.let { put("title", it) }
            putJsonArray("tags") { tags.forEach { add(JsonPrimitive(it)) } }
        }
        return json.decodeFromString(Memory.serializer(), call("POST", url("users", user, "memories"), body.toString()))
    }

    /** Forgets one memory, or all of them when [id] is null. */
    suspend fun forget(user: String, id: String?) {
        call("DELETE", if (id == null) url("users", user, "memories") else url("users", user, "memories", id))
    }

    // ---- per user: player data, agents, consent, privacy, chat history ----

    /** The player's saved state, or null when none is kept. */
    suspend fun state(user: String): PlayerState? =
        decode(call("GET", url("users", user, "state")), "state", PlayerState.serializer().nullable)

    suspend fun saveState(user: String, state: PlayerState) {
        call("PUT", url("users", user, "state"),
            buildJsonObject { put("state", json.encodeToJsonElement(PlayerState.serializer(), state)) }.toString())
    }

    suspend fun death(user: String, death: Death) {
        call("POST", url("users", user, "deaths"), json.encodeToString(Death.serializer(), death))
    }

    /** [PlayerData]'s view of these calls. */
    internal val players: PlayerData.Backend = object : PlayerData.Backend {
        override suspend fun state(user: String) = this@Service.state(user)
        override suspend fun saveState(user: String, state: PlayerState) = this@Service.saveState(user, state)
        override suspend fun death(user: String, death: Death) = this@Service.death(user, death)
    }

    override suspend fun agents(owner: String, serverId: String): List<JsonObject> =
        decode(call("GET", url("servers", serverId, "users", owner, "agents")), "agents", ListSerializer(JsonObject.serializer()))

    override suspend fun saveAgents(owner: String, serverId: String, agents: List<JsonObject>) {
        call("PUT", url("servers", serverId, "users", owner, "agents"),
            buildJsonObject { put("agents", json.encodeToJsonElement(ListSerializer(JsonObject.serializer()), agents)) }.toString())
    }

    /** The user's answer to the data notice: `given`, `missing`, `declined` or `withdrawn`. */
    suspend fun consent(user: String): String =
        json.parseToJsonElement(call("GET", url("users", user, "consent"))).jsonObject["state"]!!.jsonPrimitive.content

    /** Records the user's answer to the data notice, with the [age] they gave when there was one. */
    suspend fun consent(user: String, state: String, age: Int? = null) {
        call("PUT", url("users", user, "consent"), buildJsonObject {
            put("state", state)
            age?.let { put("age", it) }
        }.toString())
    }

    /** Full privacy: the admin panel knows the user by a pseudonym. */
    suspend fun privacy(user: String, full: Boolean) {
        call("PUT", url("users", user, "privacy"), buildJsonObject { put("full", full) }.toString())
    }

    /** A 24-hour link to everything kept about the user. */
    suspend fun exportData(user: String): Export =
        json.decodeFromString(Export.serializer(), call("POST", url("users", user, "export"), "{}"))

    /** Erases everything kept about the user. */
    suspend fun eraseData(user: String) {
        call("DELETE", url("users", user))
    }

    /** Hands lines of the server's chat to the gateway. */
    suspend fun history(lines: List<HistoryLine>) {
        call("POST", url("history"), buildJsonObject {
            put("lines", json.encodeToJsonElement(ListSerializer(HistoryLine.serializer()), lines))
        }.toString())
    }

    /** Erases the server's chat history; how many lines went. */
    suspend fun resetHistory(): Int =
        json.parseToJsonElement(call("DELETE", url("history"))).jsonObject["deleted"]?.jsonPrimitive?.int ?: 0

    // ---- plumbing ----

    private fun url(vararg segments: String): HttpUrl = config().server.url.toHttpUrl().newBuilder()
        .addPathSegment(Protocol.BASE.removePrefix("/"))
        .apply { segments.forEach { addPathSegment(it) } }
        .build()

    private fun <V> decode(body: String, key: String, serializer: KSerializer<V>): V =
        json.decodeFromJsonElement(serializer, json.parseToJsonElement(body).jsonObject[key] ?: JsonNull)

    /**
     * One JSON request, tried again within [seconds] while it fails on the way; the answer's body, empty for
     * none.
     */
    private suspend fun call(method: String, url: HttpUrl, body: String? = null, seconds: Long = REST_SECONDS): String {
        val request = Request.Builder().url(url)
            .method(method, body?.toRequestBody(JSON) ?: if (method == "GET") null else ByteArray(0).toRequestBody(JSON))
            .build()
        val reach = Reach(seconds)
        while (true) {
            try {
                return withContext(Dispatchers.IO) {
                    http.client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw ApiErrorException(errors.parseErrorFromResponse(response))
                        response.body.string()
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val wait = reach.next(error) ?: throw if (error is IOException) Unreachable(error) else error
                delay(wait * 1000)
            }
        }
    }

    /** An error frame, kept apart from failures on the way, which may be tried again. */
    private class Failed(override val cause: ApiErrorException) : Exception(cause)

    companion object {
        /** The user id of the console. */
        const val CONSOLE = "console"

        /** The gateway's own tools that the config can switch off. */
        val GATEWAY_TOOLS = listOf("chat_history", "add_buttons")

        /** How long an ask may take to get through or back, in seconds. */
        const val REACH_SECONDS = 60L

        /** How long any other call may take to get through, in seconds. */
        const val REST_SECONDS = 20L

        /** How long an expansion's tool may answer later, in seconds. */
        const val EXPANSION_SECONDS = 30L

        private val JSON = "application/json".toMediaType()
    }
}
