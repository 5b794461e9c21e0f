package chat.allay.core.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger

/**
 * The game's own names, one table per locale.
 *
 * A table holds the names from [local], laid over the game's language file
 * for that locale if it has been downloaded. Missing language files are
 * fetched from the game's own servers into the cache folder.
 */
class GameNames(
    private val folder: File,
    private val gameVersion: String,
    private val log: Logger,
    private val local: (String) -> Map<String, String>,
) {
    private val tables = ConcurrentHashMap<String, Map<String, String>>()
    private val fetching = ConcurrentHashMap.newKeySet<String>()
    private val http = HttpClient
        .newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()
    private val changes = AtomicInteger()

    /** The downloaded locales, listed from the folder until something changes. */
    @Volatile private var downloaded: Set<String>? = null

    /** Bumped whenever the name tables change. */
    val revision: Int
        get() = changes.get()

    /** The locale's names: the [local] names over anything downloaded. */
    fun table(locale: String): Map<String, String> {
        val code = code(locale)
        // Under contention two threads may both build a table; only the first one stored is kept.
        return tables.getOrPut(code) {
            val saved =
                file(code).let { if (contained(it) && it.isFile) runCatching { parse(it.readText()) }.getOrNull() else null }.orEmpty()
            // The local names win over downloaded ones.
            saved + runCatching { local(code) }.getOrDefault(emptyMap())
        }
    }

    /** The locales we hold names for: downloaded plus every table loaded. */
    fun known(): Set<String> =
        ((
            downloaded ?: folder
                .resolve("cache/lang/$gameVersion")
                .listFiles { file -> file.name.endsWith(".json") }
                .orEmpty()
                .map { it.name.removeSuffix(".json") }
                .toSet()
                .also { downloaded = it }
        ) + tables.keys)

    /** A locale with names, as the game would name the file; English always. */
    fun has(locale: String): Boolean = code(locale) == ENGLISH || file(code(locale)).let { contained(it) && it.isFile }

    /**
     * Downloads the missing [locales] from the game's own servers, skipping
     * English, locales already saved and locales being fetched right now.
     */
    fun fetch(locales: Collection<String>) {
        val missing =
            locales
                .map { code(it) }
                .filter { it != ENGLISH && contained(file(it)) && !file(it).isFile && fetching.add(it) }
        // Nothing was claimed, so there is nothing to release.
        if (missing.isEmpty()) return
        try {
            val index = assetIndex()
            val saved = mutableListOf<String>()
            for (locale in missing) {
                val hash =
                    (index["minecraft/lang/$locale.json"] as? JsonObject)?.get("hash")?.jsonPrimitive?.content
                if (hash == null) {
                    log.fine("The game has no language $locale")
                    continue
                }
                // Objects are stored under the hash's first two characters, e.g. hash "ab12…" is
                // at RESOURCES/ab/ab12….
                runCatching { save(locale, get("$RESOURCES/${hash.take(2)}/$hash")) }
                    .onSuccess {
                        // Dropping the cached table makes the next table() call read the new file,
                        // and clearing downloaded makes known() list the folder again.
                        tables.remove(locale)
                        downloaded = null
                        changes.incrementAndGet()
                        saved.add(locale)
                    }.onFailure { log.warning("Couldn't download the game's names in $locale: ${it.message}") }
            }
            if (saved.isNotEmpty()) log.info("The game's names in ${saved.joinToString()} are downloaded: players find things by them")
        } catch (error: Exception) {
            // Searching falls back to the English names.
            log.warning("Couldn't download the game's names in ${missing.joinToString()}: ${error.message}; searching by English names")
        } finally {
            // Claims are released even when the download fails, so a later call can try the same
            // locale again.
            fetching.removeAll(missing.toSet())
        }
    }

    /** Drops the loaded tables so they are read again. */
    fun forget() {
        // Bumping the revision lets holders of the old tables see that they are stale.
        tables.clear()
        downloaded = null
        changes.incrementAndGet()
    }

    private fun assetIndex(): JsonObject {
        val manifest = Json.parseToJsonElement(get(MANIFEST)).jsonObject
        val versions = manifest["versions"] as? JsonArray ?: throw IOException("no versions in the manifest")
        val version =
            versions
                .map { it.jsonObject }
                .firstOrNull { it["id"]?.jsonPrimitive?.content == gameVersion }
                ?: throw IOException("Mojang lists no version $gameVersion")
        val meta = Json.parseToJsonElement(get(version["url"]!!.jsonPrimitive.content)).jsonObject
        val url =
            meta["assetIndex"]?.jsonObject?.get("url")?.jsonPrimitive?.content
                ?: throw IOException("no asset index for $gameVersion")
        return Json.parseToJsonElement(get(url)).jsonObject["objects"]?.jsonObject
            ?: throw IOException("an empty asset index")
    }

    private fun get(url: String): String {
        val request =
            HttpRequest
                .newBuilder(URI(url))
                .timeout(Duration.ofMinutes(1))
                .header("User-Agent", "Allay")
                .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status but 200 throws, so error pages never reach the JSON parser.
        if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()} from ${URI(url).host}")
        return response.body()
    }

    /** Atomic and verified: a tool reads this folder going forward, never a half-file. */
    private fun save(
        locale: String,
        text: String,
    ) {
        // A body that parses to no names, whether invalid JSON or all non-strings, is refused
        // before anything is written.
        if (parse(text).isEmpty()) throw IOException("an empty language file")
        val target = file(locale)
        target.parentFile.mkdirs()
        // The temp file sits in the target's own folder so the atomic move stays on one
        // filesystem.
        val partial = File.createTempFile(locale, ".json.part", target.parentFile)
        try {
            partial.writeText(text)
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move there is nothing left to delete. After a failure this
            // removes the partial file.
            partial.delete()
        }
    }

    /** Where a locale's downloaded names live. */
    private fun file(locale: String) = folder.resolve("cache/lang/$gameVersion/$locale.json")

    /** Whether a locale's file stays inside the version's language folder. */
    private fun contained(file: File): Boolean =
        runCatching {
            // Locale codes come from outside and code() keeps slashes and dots, so "../x" must not
            // resolve outside this folder. Any path error counts as not contained.
            val base = folder.resolve("cache/lang/$gameVersion").toPath().toAbsolutePath().normalize()
            file.toPath().toAbsolutePath().normalize().startsWith(base)
        }.getOrDefault(false)

    companion object {
        /** English names, which the game always has. */
        const val ENGLISH = "en_us"

        private const val MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        private const val RESOURCES = "https://resources.download.minecraft.net"

        /** Bare language codes → the game's region codes. */
        private val REGIONS =
            mapOf(
                "en" to ENGLISH,
                "pt" to "pt_br",
                "uk" to "uk_ua",
                "zh" to "zh_cn",
                "ja" to "ja_jp",
                "ko" to "ko_kr",
                "cs" to "cs_cz",
                "sv" to "sv_se",
                "da" to "da_dk",
                "el" to "el_gr",
                "he" to "he_il",
                "vi" to "vi_vn",
                "be" to "be_by",
                "kk" to "kk_kz",
                "ar" to "ar_sa",
                "fa" to "fa_ir",
                "et" to "et_ee",
                "ca" to "ca_es",
                "sl" to "sl_si",
                "nb" to "nb_no",
                "no" to "nb_no",
            )

        // For example, " en-US " becomes "en_us".
        fun code(locale: String): String = locale.trim().lowercase(Locale.ROOT).replace('-', '_')

        /**
         * The locale the game itself would name a file by. The client's real
         * code wins when it matches; otherwise the usual region for the
         * language, or `xx_xx` with a doubled language code.
         */
        fun locale(
            language: String,
            client: String?,
        ): String {
            val wanted = code(language)
            val game = client?.let { code(it) }
            // The client's code wins only when it matches the language. For example, language "pt"
            // with client "pt_PT" gives "pt_pt", and language "de" with no client gives "de_de".
            if (game != null && (game == wanted || game.substringBefore('_') == wanted)) return game
            if ('_' in wanted) return wanted
            return REGIONS[wanted] ?: "${wanted}_$wanted"
        }

        /** The game's language files are flat JSON maps of strings. */
        fun parse(text: String): Map<String, String> =
            runCatching {
                // Invalid JSON gives an empty map, and entries whose values are not strings are
                // dropped.
                Json.parseToJsonElement(text).jsonObject
                    .mapNotNull { (key, value) -> (value as? JsonPrimitive)?.takeIf { it.isString }?.let { key to it.content } }
                    .toMap()
            }.getOrElse { emptyMap() }
    }
}
