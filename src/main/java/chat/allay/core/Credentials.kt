package chat.allay.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * The credentials for the backend: the server.token or the licence as Bearer header and,
 * with BYOK, the provider key.
 */
class Credentials(private val config: Config, val license: License) {

    private val provider get() = config.provider

    /** The BYOK toggle is on. */
    val byok: Boolean get() = provider.byok

    /** The configured server.token, or null when it is empty. */
    val token: String? get() = config.server.token.ifEmpty { null }

    /** The headers for the backend: Bearer with server.token first, otherwise the licence, and with BYOK the provider key. */
    fun headers(): Map<String, String> = buildMap {
        (token ?: license.read())?.let { put("Authorization", "Bearer $it") }
        // An empty provider key sends no X-Provider-Key header at all, even with BYOK on.
        if (byok) provider.apiKey.ifEmpty { null }?.let { put("X-Provider-Key", it) }
    }

    /**
     * The provider block of a request. With BYOK it carries the endpoint, the model and the search
     * model; otherwise only the given model, or `null` when there is none.
     */
    fun block(model: String? = null): Protocol.Provider? =
        if (byok) Protocol.Provider(provider.baseUrl, model ?: provider.model, provider.searchModel)
        else model?.let { Protocol.Provider("", it, "") }

    /**
     * Strips every configured secret from a text: the provider keys, the licence and its part after
     * the first dot, and the server.token.
     */
    fun scrub(text: String): String {
        val license = license.read()
        // The part after the first dot is scrubbed on its own too; a licence without a dot yields
        // itself again.
        return Secrets.scrub(text, listOf(provider.apiKey, provider.legacyKey, license, license?.substringAfter('.'), token))
    }

    /**
     * Adds the backend headers to requests aimed at the backend's host and port, without replacing
     * headers that are already set; every other request passes unchanged.
     */
    fun interceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        // Parsed on every request, so a changed server.url applies at once; an unparsable URL
        // means no request gets the headers.
        val backend = config.server.url.toHttpUrlOrNull()
        if (backend == null || request.url.host != backend.host || request.url.port != backend.port) {
            chain.proceed(request)
        } else {
            val enriched = request.newBuilder().apply {
                // Headers the caller already set win over the configured ones.
                headers().forEach { (name, value) -> if (request.header(name) == null) header(name, value) }
            }.build()
            chain.proceed(enriched)
        }
    }
}
