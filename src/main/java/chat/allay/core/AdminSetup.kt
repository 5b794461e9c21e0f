package chat.allay.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * What `/allay init` gets from the gateway's admin panel.
 */
sealed class AdminInit {
    /** A one-time link that sets the panel up. */
    data class Link(val url: String) : AdminInit()

    /** The panel has an account: a one-time link that sets a new password. */
    data class Recovery(val url: String) : AdminInit()

    /** The panel is set up already; its address, when the gateway gives it. */
    data class Exists(val url: String?) : AdminInit()

    /** The hosted service: its panel is not this server's to set up. */
    object NotSelfHosted : AdminInit()

    /** The gateway has no panel. */
    object Unsupported : AdminInit()
}

/**
 * Sets up the web admin panel of a self-hosted gateway (`POST /v1/admin/init`).
 */
class AdminSetup(private val http: HttpClient, private val config: () -> Config) {

    /** Asks the gateway for a panel link; throws [ApiErrorException] or an I/O failure. */
    fun init(): AdminInit {
        val base = config().server.url.toHttpUrlOrNull() ?: throw IOException("server.url is not a URL")
        if (hosted(base.host)) return AdminInit.NotSelfHosted
        val request = Request.Builder()
            .url(base.newBuilder().addPathSegments("v1/admin/init").build())
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        http.client.newCall(request).execute().use { response ->
            if (response.code == 404) return AdminInit.Unsupported
            if (!response.isSuccessful) throw ApiErrorException(ErrorParser().parseErrorFromResponse(response))
            val answer = Protocol.json.decodeFromString(Protocol.AdminAnswer.serializer(), response.body.string())
            return when (answer.state) {
                "link" -> AdminInit.Link(answer.url ?: throw ApiErrorException(ApiError("PARSE_ERROR", "no url")))
                "recovery" -> AdminInit.Recovery(answer.url ?: throw ApiErrorException(ApiError("PARSE_ERROR", "no url")))
                "exists" -> AdminInit.Exists(answer.url)
                "not_self_hosted" -> AdminInit.NotSelfHosted
                else -> AdminInit.Unsupported
            }
        }
    }

    companion object {
        /** The hosted service's hosts. */
        fun hosted(host: String): Boolean = host == "allay.chat" || host.endsWith(".allay.chat")
    }
}
