package chat.allay.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * The gateway's billing: the pay link and the subscription's status ([Protocol]). The calls block; the licence
 * or the server.token goes with them as Bearer ([Credentials]).
 */
class Billing(private val http: HttpClient, private val config: () -> Config, val license: License) {

    /** What `POST /v1/billing/link` answers. */
    @Serializable
    data class Claim(
        /** Whether the service takes payments at all. */
        val billing: Boolean = false,
        /** A licence made for this server just now; saved in license.key. */
        val license: String? = null,
        /** The one-time pay link. */
        val pay_url: String? = null,
    )

    /** A one-time pay link for this server, named [serverName]; a licence that comes with it is saved. */
    fun link(serverName: String?): Claim {
        val body = buildJsonObject { serverName?.let { put("server_name", it) } }
        val claim = Protocol.json.decodeFromString(Claim.serializer(), call("link", body.toString()))
        claim.license?.takeIf(License::valid)?.let(license::write)
        return claim
    }

    /** The subscription as the service knows it. */
    fun status(): LicenseStatus = Protocol.json.decodeFromString(LicenseStatus.serializer(), call("status", null))

    /** GET without a body, POST with one; the answer's body, or an [ApiErrorException]. */
    private fun call(path: String, body: String?): String {
        val url = config().server.url.toHttpUrl().newBuilder().addPathSegments("v1/billing/$path").build()
        val request = Request.Builder().url(url)
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
            .build()
        return http.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiErrorException(ErrorParser().parseErrorFromResponse(response))
            response.body.string()
        }
    }
}

/**
 * Owner-only on POSIX (chmod 600); best-effort elsewhere.
 */
fun ownerOnly(file: File) {
    try {
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
    } catch (_: UnsupportedOperationException) {
        // Read and write are cleared for everyone, then granted back to the owner only.
        file.setReadable(false, false); file.setReadable(true, true)
        file.setWritable(false, false); file.setWritable(true, true)
    }
}
