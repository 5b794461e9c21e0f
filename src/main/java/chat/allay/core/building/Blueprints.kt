package chat.allay.core.building

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the catalog's schematics: downloads a file, checks its size and SHA-256, reads it, and keeps
 * the blueprint by id for [keepMillis]. Call it off the main thread.
 */
class Blueprints(private val keepMillis: () -> Long) {
    /** A schematic the catalog names: where it lies, its hash and its size in bytes. */
    data class Source(val id: String, val url: String, val sha256: String, val bytes: Int)

    /** The blueprint can't be had; the message says why, for the model. */
    class Refused(message: String) : Exception(message)

    private class Kept(val sha256: String, val blueprint: Blueprint, val at: Long)

    private val kept = ConcurrentHashMap<String, Kept>()
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    /** The blueprint of [source], from the cache while it is fresh. */
    fun load(source: Source): Blueprint {
        val now = System.currentTimeMillis()
        kept.values.removeIf { now - it.at > keepMillis() }
        kept[source.id]?.takeIf { it.sha256.equals(source.sha256, ignoreCase = true) }?.let { return it.blueprint }
        if (source.bytes !in 1..MAX_BYTES) throw Refused("the schematic's size is out of range")
        val bytes = download(source)
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!hash.equals(source.sha256.trim(), ignoreCase = true)) throw Refused("the schematic's hash doesn't match the catalog")
        val blueprint = try {
            Schem.read(bytes)
        } catch (error: Schem.Malformed) {
            throw Refused("the schematic can't be read: ${error.message}")
        }
        kept[source.id] = Kept(source.sha256, blueprint, now)
        return blueprint
    }

    /** The file's bytes, refused past the size the catalog named. */
    private fun download(source: Source): ByteArray {
        val uri = runCatching { URI(source.url) }.getOrNull()
            ?.takeIf { it.scheme == "https" || it.scheme == "http" }
            ?: throw Refused("the schematic's address isn't a web address")
        try {
            val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).GET().build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
            response.body().use { input ->
                if (response.statusCode() != 200) throw Refused("the schematic's download failed (HTTP ${response.statusCode()})")
                val bytes = input.readNBytes(source.bytes + 1)
                if (bytes.size > source.bytes) throw Refused("the schematic is larger than the catalog says")
                return bytes
            }
        } catch (error: IOException) {
            throw Refused("the schematic's download failed: ${error.message}")
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw Refused("the schematic's download was stopped")
        }
    }

    private companion object {
        /** The largest file taken (64 MB). */
        const val MAX_BYTES = 64 shl 20
    }
}
