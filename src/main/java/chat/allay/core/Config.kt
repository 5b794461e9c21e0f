package chat.allay.core

import chat.allay.core.building.BuildTiers
import chat.allay.core.tasks.Kind
import chat.allay.core.tools.EXPERIMENTAL_TOOLS
import chat.allay.core.tools.TrailClock
import java.io.File
import java.io.Reader

/**
 * The settings of `config.yml`, read once: a reload reads a new one. A key the server's file leaves out
 * takes its value from the bundled `config.yml`, given as the [YamlConfig] defaults.
 */
class Config(yaml: YamlConfig) {
    private val read = Read(yaml)

    /** Whether bStats charts are sent. */
    val metrics: Boolean = read.boolean("metrics", true)

    /** Commands the agent may never offer or run, without the slash, lower case. */
    val blockedCommands: Set<String> = read.names("blocked_commands")

    val server = Server(
        url = read.string("server.url"),
        token = read.string("server.token"),
    )

    val provider = Provider(
        mode = read.string("provider.mode", "hosted").lowercase(),
        apiKey = read.string("provider.api_key"),
        legacyKey = yaml.string("api_key")?.trim()?.ifEmpty { null },
        baseUrl = read.string("provider.base_url"),
        model = read.string("provider.model"),
        searchModel = read.string("provider.search_model"),
    )

    val http = Http(
        callTimeout = read.long("http.call_timeout", 0),
        connectTimeout = read.long("http.connect_timeout", 10),
        readTimeout = read.long("http.read_timeout", 120),
        writeTimeout = read.long("http.write_timeout", 30),
        followRedirects = read.boolean("http.follow_redirects", true),
        retryOnConnectionFailure = read.boolean("http.retry_on_connection_failure", true),
        maxIdleConnections = read.int("http.max_idle_connections", 5),
        keepAliveDuration = read.long("http.keep_alive_duration", 300),
        compressionEnabled = read.boolean("http.compression_enabled", true),
        logging = read.boolean("http.logging", false),
        userAgent = read.string("http.user_agent", "Allay"),
        customHeaders = yaml.section("http.custom_headers")?.let { s -> s.keys.associateWith { s.string(it) } }.orEmpty(),
        maxRequestsPerHost = read.int("http.max_requests_per_host", 16),
    )

    val locales = Locales(
        default = read.string("locales.default", "en").ifBlank { "en" },
        sources = yaml.strings("locales.sources").map { it.trim().lowercase() },
        countries = yaml.section("locales.countries")?.let { s -> s.keys.associateWith { s.strings(it) } }.orEmpty(),
    )

    val geoIp = GeoIp(
        lookups = read.boolean("geoip.lookups", true),
        refreshDays = read.int("geoip.refresh_days", 30),
        url = read.string("geoip.url"),
    )

    val time = Time(zone = read.string("time.zone").trim().ifEmpty { null })

    val ui = Ui(
        verbSeconds = read.long("ui.verb_seconds", 3),
        particleType = read.string("ui.particles.type").trim().ifEmpty { null },
        particleCount = read.int("ui.particles.count", 12),
        particleHeightOffset = read.double("ui.particles.height_offset", 1.0),
        successSound = sound(read, "ui.sounds.success"),
        errorSound = sound(read, "ui.sounds.error"),
        thinkingSound = sound(read, "ui.sounds.thinking"),
        bookAuthor = read.string("ui.book_author", "Allay"),
    )

    val tools = Tools(
        disabled = read.names("tools.disabled"),
        experimental = read.names("tools.experimental"),
        maxGoals = read.int("tools.max_goals", 5),
        maxReminders = read.int("tools.max_reminders", 10),
        structureRadius = read.int("tools.structure_radius", 100),
        biomeRadius = read.int("tools.biome_radius", 6400),
        villagerRadius = read.int("tools.villager_radius", 32),
        marksSeconds = read.int("tools.marks_seconds", 60),
        followSeconds = read.int("tools.follow_seconds", 120),
        waySeconds = read.int("tools.way_seconds", 300),
        hiddenPlugins = read.names("tools.hidden_plugins"),
    )

    val askall = Askall(cooldownSeconds = read.int("askall.cooldown_seconds", 60))

    val automation = Automation(
        maxTasks = read.int("automation.max_tasks", 3),
        maxWakes = read.int("automation.max_wakes", 40),
        maxMinutes = read.int("automation.max_minutes", 30),
        pauseDistance = read.int("automation.pause_distance", 48),
        radius = read.int("automation.radius", 16),
        undoMinutes = read.int("automation.undo_minutes", 30),
        lineOfSight = read.boolean("automation.line_of_sight", true),
        kinds = Kind.entries.filter { read.boolean("automation.kinds.${it.wire}", true) }.map { it.wire }.toSet(),
    )

    val building = Building(
        enabled = read.boolean("building.enabled", true),
        keepMinutes = read.int("building.keep_minutes", 30),
        tiers = BuildTiers.parse(yaml),
    )

    val expansions = Expansions(
        enabled = read.boolean("expansions.enabled", true),
        disabled = read.names("expansions.disabled"),
    )

    /** The dollar quota (`quota.*`). */
    val quota: QuotaSettings = QuotaSettings.parse(yaml)

    /** The model per permission tier (`models.<tier>: model`). */
    val models: ModelTiers = ModelTiers.parse(yaml)

    /** Where the gateway is, and the token for a self-hosted one ("" for none: the licence is sent). */
    class Server(val url: String, val token: String)

    /**
     * Who pays the model: `hosted` (the service's plan) or `byok` (the server's own provider key).
     * [legacyKey] is a key left under the older top-level `api_key`, or null.
     */
    class Provider(
        val mode: String,
        val apiKey: String,
        val legacyKey: String?,
        val baseUrl: String,
        /** "" for the service's default model. */
        val model: String,
        /** "" for none. */
        val searchModel: String,
    ) {
        /** Whether the server brings its own provider key. */
        val byok: Boolean get() = mode == "byok"
    }

    /** The HTTP client; times in seconds, a [callTimeout] of 0 meaning no limit. */
    class Http(
        val callTimeout: Long,
        val connectTimeout: Long,
        val readTimeout: Long,
        val writeTimeout: Long,
        val followRedirects: Boolean,
        val retryOnConnectionFailure: Boolean,
        val maxIdleConnections: Int,
        val keepAliveDuration: Long,
        val compressionEnabled: Boolean,
        val logging: Boolean,
        val userAgent: String,
        /** Headers added to every request; a blank value adds none. */
        val customHeaders: Map<String, String?>,
        val maxRequestsPerHost: Int,
    )

    /**
     * How a player's language is picked: the [sources] in order (`ip`, `client`), with [countries] mapping
     * a language code to the countries that speak it, else [default].
     */
    class Locales(val default: String, val sources: List<String>, val countries: Map<String, List<String>>)

    /** The country database: downloaded from [url] (`{year}`, `{month}`) when older than [refreshDays]. */
    class GeoIp(val lookups: Boolean, val refreshDays: Int, val url: String)

    /** The server's time zone for dates; null for UTC. */
    class Time(val zone: String?)

    /** A sound setting: its [key] in the config, and the sound [name] set there (null for the default). */
    class Sound(val key: String, val name: String?)

    class Ui(
        /** Seconds each verb of the status line holds. */
        val verbSeconds: Long,
        /** The particle shown over a player Allay answers; null for the default. */
        val particleType: String?,
        val particleCount: Int,
        val particleHeightOffset: Double,
        val successSound: Sound,
        val errorSound: Sound,
        val thinkingSound: Sound,
        /** The author of the books Allay writes. */
        val bookAuthor: String,
    )

    class Tools(
        /** Tools switched off, by name. */
        val disabled: Set<String>,
        /** Experimental tools switched on, by name. */
        val experimental: Set<String>,
        val maxGoals: Int,
        val maxReminders: Int,
        /** Chunks searched for a structure. */
        val structureRadius: Int,
        /** Blocks searched for a biome. */
        val biomeRadius: Int,
        /** Blocks searched for villagers. */
        val villagerRadius: Int,
        /** Seconds marks stay. */
        val marksSeconds: Int,
        /** Seconds a trail follows a player. */
        val followSeconds: Int,
        /** Seconds a trail shows the way to a place. */
        val waySeconds: Int,
        /** Plugins the agent is not told about, lower case. */
        val hiddenPlugins: Set<String>,
    ) {
        /** Whether the tool [name] is on: not disabled, and an experimental one only when switched on. */
        fun enabled(name: String): Boolean =
            name !in disabled && (name !in EXPERIMENTAL_TOOLS || name in experimental)

        /** A new clock for a trail that shows the way to a place. */
        fun wayClock(): TrailClock = TrailClock.fixed(waySeconds)
    }

    class Askall(val cooldownSeconds: Int)

    /** The agents that work for a player over time. */
    class Automation(
        val maxTasks: Int,
        val maxWakes: Int,
        val maxMinutes: Int,
        /** Blocks from where it started beyond which an agent pauses. */
        val pauseDistance: Int,
        /** Blocks around the player an agent works in. */
        val radius: Int,
        val undoMinutes: Int,
        /** Whether an agent only uses blocks the player can see. */
        val lineOfSight: Boolean,
        /** The wire words of the kinds switched on. */
        val kinds: Set<String>,
    ) {
        /** Whether agents of [kind] may run. */
        fun on(kind: Kind): Boolean = kind.wire in kinds
    }

    class Building(
        val enabled: Boolean,
        /** Minutes a draft or preview is kept. */
        val keepMinutes: Int,
        /** The caps per tier (`building.tiers`). */
        val tiers: BuildTiers,
    )

    /** Expansions of other plugins: all off, or some by id. */
    class Expansions(val enabled: Boolean, val disabled: Set<String>)

    /** Reads values from the server's file, then from the bundled defaults, then the fallback given. */
    private class Read(private val yaml: YamlConfig) {
        fun string(path: String, fallback: String = ""): String = yaml.string(path) ?: fallback
        fun int(path: String, fallback: Int): Int = number(path)?.toInt() ?: fallback
        fun long(path: String, fallback: Long): Long = number(path)?.toLong() ?: fallback
        fun double(path: String, fallback: Double): Double = number(path) ?: fallback
        fun boolean(path: String, fallback: Boolean): Boolean =
            yaml.string(path)?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: fallback

        /** A list of names, trimmed, lower case and without a leading slash. */
        fun names(path: String): Set<String> =
            yaml.strings(path).map { it.trim().removePrefix("/").lowercase() }.filter { it.isNotEmpty() }.toSet()

        private fun number(path: String): Double? = yaml.string(path)?.trim()?.toDoubleOrNull()
    }

    companion object {
        /** Reads [file] (missing: no keys of its own) with the [bundled] `config.yml` as defaults. */
        fun read(file: File, bundled: Reader?): Config = Config(
            YamlConfig(
                if (file.isFile) file.reader(Charsets.UTF_8).use(YamlConfig::parse) else emptyMap(),
                bundled?.use(YamlConfig::parse) ?: emptyMap(),
            ),
        )

        private fun sound(read: Read, key: String) = Sound(key, read.string(key).trim().ifEmpty { null })
    }
}
