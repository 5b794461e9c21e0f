package chat.allay.core

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

/**
 * A pooled OkHttpClient built from the `http` section of [Config].
 * Concurrent requests reuse connections from the pool.
 */
class HttpClient(private val log: Logger, private val config: Config, private val credentials: Credentials? = null) {
    /**
     * Built once per instance, so every call made through this client shares one connection pool
     * and one dispatcher.
     */
    val client: OkHttpClient = run {
        val http = config.http
        val builder = OkHttpClient.Builder()
            .callTimeout(http.callTimeout, TimeUnit.SECONDS)
            .connectTimeout(http.connectTimeout, TimeUnit.SECONDS)
            .readTimeout(http.readTimeout, TimeUnit.SECONDS)
            .writeTimeout(http.writeTimeout, TimeUnit.SECONDS)
            .followRedirects(http.followRedirects)
            .followSslRedirects(http.followRedirects)
            .retryOnConnectionFailure(http.retryOnConnectionFailure)
            .connectionPool(ConnectionPool(http.maxIdleConnections, http.keepAliveDuration, TimeUnit.SECONDS))

        // Application interceptors run in the order added, so the logging one, added last, sees
        // the request with the headers set here and below.
        // With compression on, OkHttp asks for gzip itself and decodes the body; a hand-set
        // Accept-Encoding would leave the body encoded, so it is set only to turn compression off.
        if (!http.compressionEnabled) builder.addInterceptor(
            Interceptor { chain: Interceptor.Chain ->
                val originalRequest = chain.request()
                val uncompressedRequest = originalRequest.newBuilder().header("Accept-Encoding", "identity").build()
                chain.proceed(uncompressedRequest)
            },
        )

        builder.addInterceptor(
            Interceptor { chain: Interceptor.Chain ->
                val originalRequest = chain.request()
                val requestBuilder = originalRequest.newBuilder().header("User-Agent", http.userAgent)
				// Null or blank values are skipped. header() replaces an earlier value of the same
				// name, so a custom User-Agent overrides http.userAgent.
				for ((name, value) in http.customHeaders) {
					if (!value.isNullOrBlank()) requestBuilder.header(name, value)
				}
                chain.proceed(requestBuilder.build())
            },
        )

        // The credential is added as a network interceptor, so it applies to every hop,
        // including those after a redirect.
        if (credentials != null) builder.addNetworkInterceptor(credentials.interceptor())

        if (http.logging) builder.addInterceptor(
            Interceptor { chain: Interceptor.Chain ->
                val request = chain.request()
                // `/users/{name}` names a player: scrub it before the URL is logged.
                val url = loggable(request.url.toString())
                log.info("🔄 Requesting HTTP/${request.method} $url")
                // If proceed throws, only the request line gets logged.
                val response = chain.proceed(request)
                log.info("✅ Response from HTTP/${response.code} $url")
                response
            },
        )

        val dispatcher = Dispatcher()
        // The dispatcher limits only asynchronous calls; synchronous execute() calls are not
        // counted against maxRequestsPerHost.
        dispatcher.maxRequestsPerHost = http.maxRequestsPerHost
        builder.dispatcher(dispatcher)

        builder.build()
    }.also { log.info("✅ HttpClient initialized") }

    companion object {
        private val USER = Regex("/users/[^/?#]+")

        fun loggable(url: String): String = USER.replace(url, "/users/…")
    }

}
