package chat.allay.core

import chat.allay.core.tools.Button
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The wire between the plugin and the gateway (`server.url`), written down once: the [Service], [Billing]
 * and [AdminSetup] speak it.
 *
 * **Requests.** JSON over HTTP under [BASE]. Every request to the gateway's host and port carries
 * `Authorization: Bearer <server.token>` (or, without a token, `Bearer <licence>`) and, with BYOK, `X-Provider-Key`
 * ([Credentials]). Bodies and answers use snake_case names. A failure answers a non-2xx status with
 * `{"error":{"code","message","resets_at"?,"retry_after"?}}` (or the older `{"error":"…","code":"…"}`), and a
 * `Retry-After` header may stand in for `retry_after` ([ErrorParser]); the codes are those [Retry],
 * [ErrorHandler] and [ErrorCodes] name (`RATE_LIMITED`, `QUOTA_EXCEEDED`, `LICENSE_INVALID`, `TOKEN_INVALID` …).
 *
 * | route | body → answer |
 * |---|---|
 * | `POST /v1/chat` (`Accept: text/event-stream`, `X-Request-Id`) | [ChatRequest] → an SSE stream of frames |
 * | `GET /v1/runs/{run}/events` (`Last-Event-ID: n`) | the frames after `n`, then the live rest; 404 once gone |
 * | `POST /v1/runs/{run}/tools/{call}` | [ToolResult] → 204; the stream goes on |
 * | `POST /v1/runs/{run}/cancel` | → 204 |
 * | `GET /v1/billing/status` | → [LicenseStatus] |
 * | `POST /v1/billing/link` | `{server_name}` → [Billing.Claim] |
 * | `POST /v1/admin/init` | → [AdminAnswer]; 404 when the gateway has no panel |
 * | `GET`/`POST`/`DELETE /v1/users/{u}/memories`, `PATCH`/`DELETE …/memories/{id}` | `{memories:[…]}`, a memory |
 * | `DELETE /v1/users/{u}/session` | starts the conversation over |
 * | `GET`/`PUT /v1/users/{u}/state`, `POST /v1/users/{u}/deaths` | `{state}`, a death |
 * | `GET`/`PUT /v1/servers/{s}/users/{u}/agents` | `{agents:[…]}` |
 * | `GET`/`PUT /v1/users/{u}/consent` | `{state, age?}` |
 * | `PUT /v1/users/{u}/privacy` | `{full}` |
 * | `POST /v1/users/{u}/export` | → `{url, expires_at}` (a 24-hour link) |
 * | `DELETE /v1/users/{u}` | erases everything kept of the user |
 * | `POST /v1/history`, `DELETE /v1/history` | `{lines:[…]}`; → `{deleted}` |
 *
 * `{u}` is a player's UUID or `console`. A gateway that keeps no player data or agents answers those routes
 * 404 or 405.
 *
 * **The stream.** Each frame has an `event:` name, an increasing integer `id:` and one JSON `data:` line:
 * `run` [RunInfo] first, then any of `model` [ModelInfo], `reasoning` and `delta` [Text], `tool_call` [ToolCall],
 * `content` [Content] (an `allay.button.v1` block), `commands` [Commands] (askx), `usage` [Usage], and last
 * `done` `{}` or `error` (an error body as above). A `tool_call` waits for its [ToolResult]. When the run is
 * [RunInfo.resumable], a broken stream is picked up with `Last-Event-ID`, and the frames after it come again;
 * a tool call seen twice is answered once ([Run.handled]).
 */
object Protocol {
    const val BASE = "/v1"
    const val LAST_EVENT_ID = "Last-Event-ID"
    const val REQUEST_ID = "X-Request-Id"
    const val EVENT_STREAM = "text/event-stream"
    const val BUTTON = "allay.button.v1"

    /** The one reader and writer of the wire. */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    /** The button of an [BUTTON] block (its `kind` names the [Button]), or null for one this plugin doesn't know. */
    fun button(block: JsonObject): Button? = runCatching { json.decodeFromJsonElement(Button.serializer(), block) }.getOrNull()

    /** A block position in a world. */
    @Serializable
    data class Position(val x: Int, val y: Int, val z: Int, val dimension: String, val world: String)

    /** The model endpoint; an empty string means none, the gateway's own. */
    @Serializable
    data class Provider(
        @SerialName("base_url") val baseUrl: String,
        val model: String,
        @SerialName("search_model") val searchModel: String,
    )

    /** An expansion's tool offered to the model, its JSON schema in [parameters]. */
    @Serializable
    data class ExpansionTool(
        val name: String,
        val description: String,
        val parameters: JsonObject,
        /** `read`, `own` or `operator`. */
        val access: String,
        val expansion: String,
    )

    /** What the model is told about one expansion. */
    @Serializable
    data class ExpansionInfo(val id: String, val name: String, val version: String?, val prompt: String?)

    /** The commands an askx answer runs as the player, in order. */
    @Serializable
    data class Commands(val commands: List<String>, val note: String? = null)

    /** Who asks, as the model may know them. */
    @Serializable
    data class User(
        val id: String,
        val name: String,
        val operator: Boolean,
        val locale: String? = null,
        val game_mode: String? = null,
        val dimension: String? = null,
        val position: Position? = null,
        val time: Int? = null,
        val day: Long? = null,
        val weather: String? = null,
    )

    /** The automation task a run works for. */
    @Serializable
    data class TaskInfo(val id: String, val kind: String, val name: String, val depth: Int, val parent: String?, val brief: String)

    /** The server facts the model may use. */
    @Serializable
    data class Server(
        val id: String,
        val software: String? = null,
        val game_version: String? = null,
        val data_version: Int? = null,
        val plugin_version: String? = null,
        val loader: String? = null,
    )

    /** The body of `POST /v1/chat`. */
    @Serializable
    data class ChatRequest(
        val request_id: String,
        /** [Run.Mode.wire]. */
        val mode: String,
        val message: String,
        val public: Boolean,
        /** The language the answer is written in. */
        val language: String,
        val user: User,
        val provider: Provider? = null,
        /** The client tools the model may call. */
        val tools: List<String>,
        /** The gateway's own tools switched off here (`chat_history`, `add_buttons`). */
        val disabled_tools: List<String> = emptyList(),
        val expansion_tools: List<ExpansionTool> = emptyList(),
        val expansions: List<ExpansionInfo> = emptyList(),
        val task: TaskInfo? = null,
        val server: Server? = null,
    )

    /** `run`: the gateway took the ask. */
    @Serializable
    data class RunInfo(val run_id: String, val resumable: Boolean = false)

    /** `model`: who answers. */
    @Serializable
    data class ModelInfo(val model: String)

    /** `delta` and `reasoning`: a piece of text. */
    @Serializable
    data class Text(val text: String)

    /** `tool_call`: the model calls a client or expansion tool. */
    @Serializable
    data class ToolCall(val id: String, val name: String, val arguments: JsonObject = JsonObject(emptyMap()))

    /** `content`: a typed block; [BUTTON] blocks carry a [button] (`kind`, `label` and its fields). */
    @Serializable
    data class Content(val type: String, val button: JsonObject? = null)

    /** `usage`: the tokens and dollars so far; a later frame replaces an earlier one. */
    @Serializable
    data class Usage(val input_tokens: Long = 0, val output_tokens: Long = 0, val cost_usd: Double = 0.0)

    /** The answer to a tool call. */
    @Serializable
    data class ToolResult(val result: JsonElement, val summary: String, val refused: Boolean = false)

    /** `POST /v1/admin/init`: `link`, `recovery`, `exists` or `not_self_hosted`, with the panel's one-time [url]. */
    @Serializable
    data class AdminAnswer(val state: String, val url: String? = null)
}
