package chat.allay.core

import com.maxmind.db.Reader
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Logger
import java.util.zip.GZIPInputStream

/**
 * Country detection from a player's IP address, backed by a MaxMind-format country database.
 * The database is downloaded when missing and refreshed once it's older than the configured
 * number of days.
 *
 * Used to guess a player's language.
 */
class GeoIp(private val folder: File, private val log: Logger) : AutoCloseable {
    private val reader = AtomicReference<Reader?>(null)
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    private val file get() = folder.resolve("country.mmdb")

    /** Opens the database if it's on disk. */
    fun open() {
        // A file that fails to open still goes through swap, so any reader already loaded is
        // closed and lookups return null until an open succeeds.
        if (file.isFile) swap(runCatching { Reader(file) }
            .onFailure { log.warning("Can't open ${file.name}: ${it.message}") }.getOrNull())
    }

    /** Whether the database hasn't been fetched yet, or is older than [Config.GeoIp.refreshDays]. */
    fun isStale(settings: Config.GeoIp): Boolean {
        if (!file.isFile) return true
        val age = Duration.between(Instant.ofEpochMilli(file.lastModified()), Instant.now())
        // A refreshDays of zero or below counts as one day.
        return age > Duration.ofDays(settings.refreshDays.coerceAtLeast(1).toLong())
    }

    /**
     * Downloads the current month's database, falling back to last month's if the new one isn't up
     * yet. Replaces the file atomically: the previous database stays in effect until the new one
     * is in hand.
     */
    fun refresh(settings: Config.GeoIp) {
        val now = YearMonth.now(ZoneOffset.UTC)
        // In January the fallback month is December of the year before. If the URL has no
        // placeholders, both entries are the same and distinct leaves one attempt.
        val urls = listOf(now, now.minusMonths(1))
            .map { settings.url.replace("{year}", "%04d".format(it.year)).replace("{month}", "%02d".format(it.monthValue)) }
            .distinct()
        for (url in urls) {
            try {
                download(url)
                log.info("GeoIP database updated from ${URI(url).host}")
                return
            } catch (e: Exception) {
                log.fine("GeoIP download from $url failed: ${e.message}")
            }
        }
        log.warning(
            "Can't download the GeoIP database; " +
                if (reader.get() != null) "keeping the old one" else "languages fall back to the game's setting",
        )
    }

    private fun download(url: String) {
        folder.mkdirs()
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMinutes(2)).header("User-Agent", "Allay").build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 200) {
            // The unread body is closed to release the connection before the status is reported as
            // a failure.
            response.body().close()
            throw IOException("HTTP ${response.statusCode()}")
        }
        // The source may serve the database plain or gzipped, so handle both; checking the magic
        // bytes avoids trusting whatever a server labels the stream as.
        val temp = File.createTempFile("country", ".mmdb.part", folder)
        try {
            response.body().use { body -> unpack(body).use { input -> FileOutputStream(temp).use { input.copyTo(it) } } }
            // Open it before touching the live one: a truncated download then fails here, while
            // the old database is still serving.
            Reader(temp).close()
            // The temp file is created in the same folder, so the atomic move stays on one
            // filesystem.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp file is already gone and this does nothing. After a
            // failure it removes the partial download.
            temp.delete()
        }
        swap(Reader(file))
    }

    private fun unpack(body: InputStream): InputStream {
        val stream = if (body is BufferedInputStream) body else BufferedInputStream(body, 8192)
        // The mark lets reset rewind past the probe bytes, so the returned stream still starts at
        // its first byte.
        stream.mark(2)
        val gzip = stream.read() == 0x1F && stream.read() == 0x8B
        stream.reset()
        return if (gzip) GZIPInputStream(stream) else stream
    }

    /**
     * The country of [address] as an ISO 3166-1 alpha-2 code, or null for a missing address, a
     * local or unroutable one, an IP the database doesn't know, or when no database is loaded.
     */
    fun country(address: InetAddress?): String? {
        // Local and unroutable addresses say nothing about where a player is.
        if (address == null || address.isAnyLocalAddress || address.isLoopbackAddress ||
            address.isSiteLocalAddress || address.isLinkLocalAddress
        ) return null
        val db = reader.get() ?: return null
        // Any lookup error becomes null, the same result as an unknown address.
        return runCatching {
            @Suppress("UNCHECKED_CAST")
            val record = db.get(address, Map::class.java) as? Map<String, Any?>
            @Suppress("UNCHECKED_CAST")
            val country = record?.get("country") as? Map<String, Any?>
            country?.get("iso_code") as? String
        }.onFailure { log.fine("GeoIP lookup failed: ${it.message}") }.getOrNull()
    }

    /**
     * getAndSet hands each replaced reader to exactly one caller, which then closes it.
     */
    private fun swap(next: Reader?) { reader.getAndSet(next)?.close() }

    override fun close() = swap(null)
}
