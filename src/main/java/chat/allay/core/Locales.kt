package chat.allay.core

import chat.allay.core.tools.GameNames
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Player languages: the texts ([Texts]), geoip countries and resolving which language a player gets.
 *
 * [load] copies the bundled language files into the `lang` folder, reads them, merges in updated bundled
 * defaults and opens the geoip database with its refresh task — everything that depends on [Config].
 *
 * To get the texts for a specific sender, use [of].
 */
class Locales(private val platform: Platform) {
    val geoIp: GeoIp = GeoIp(File(platform.shared, "geoip"), platform.log)

    @Volatile
    lateinit var texts: Texts
        private set

    @Volatile
    private lateinit var resolver: LocaleResolver

    /** Source of a player's stored language choice. */
    @Volatile
    var choices: (UUID) -> String? = { null }

    /** Called on join with the language code and how it was picked. */
    @Volatile
    var picked: (String, String) -> Unit = { _, _ -> }

    /** A region based on geoip, as long as the player is connected. */
    private val countries = ConcurrentHashMap<UUID, String>()

    /** Player's current language. */
    private val current = ConcurrentHashMap<UUID, String>()

    /** Scheduled task for updating geoip database. */
    private var geoIpTask: AutoCloseable? = null

    /** Selection order from the config. */
    @Volatile
    private var sources: List<String> = emptyList()

    /** Result of resolving a language code. */
    class Choice(
        val code: String,
        val source: String,
        val country: String?,
        val client: String,
        val sources: List<String>,
    )

    /** Read language files, write bundled snapshots, open geoip, per [Config]. */
    fun load(config: Config) {
        // resources lang/       — defaults bundled with the plugin
        // shared/lang/*.yml     — texts on the server, editable
        // shared/lang/.bundled  — snapshots of the bundled texts from the last load
        val langDir = File(platform.shared, "lang")
        val bundledDir = File(langDir, ".bundled")
        // Read before the snapshots are rewritten below, so these are the previous load's
        // snapshots. An unreadable snapshot counts as none, and then server values all win.
        val bundledBase = Texts.BUNDLED.associateWith {
            bundledDir.resolve("$it.yml").takeIf(File::exists)?.let { f -> runCatching { Texts.read(f) }.getOrNull() }
        }
        for (code in Texts.BUNDLED) {
            val local = langDir.resolve("$code.yml")
            if (!local.exists()) {
                // Copied only when the server file is missing, so server edits are never
                // overwritten.
                platform.resource("lang/$code.yml")?.use { input ->
                    langDir.mkdirs()
                    local.outputStream().use { input.copyTo(it) }
                }
            }
        }
        // Bundled texts fill in missing keys; a server value still equal to the last snapshot
        // takes the new bundled value, any other server value wins; keys not in bundled stay.
        val server = HashMap<String, Map<String, Any>>()
        // If two files normalize to the same code, the later one by name wins in toMap.
        val languages = langDir.listFiles { f -> f.extension == "yml" }.orEmpty().sortedBy { it.name }
            .mapNotNull { file ->
                val code = LocaleResolver.normalize(file.nameWithoutExtension)
                val user = runCatching { Texts.read(file) }.onFailure {
                    platform.log.warning("Can't read lang/${file.name}: ${it.message}")
                }.getOrNull() ?: return@mapNotNull null
                server[code] = user
                code to current(user, bundledBase[code], bundled(code))
            }.toMap().toMutableMap()
        // A bundled language without a readable server file still gets the bundled defaults.
        for (code in Texts.BUNDLED) languages.getOrPut(code) { bundled(code) }
        // Snapshot for the next load: the new bundled texts, except that server values
        // still equal to the last snapshot are kept as they are.
        for (code in Texts.BUNDLED) {
            val shipped = bundled(code)
            // A language with no bundled resource gets no snapshot.
            if (shipped.isEmpty()) continue
            // If the server file couldn't be read, the snapshot is just the bundled texts.
            val user = server[code] ?: emptyMap()
            bundledDir.mkdirs()
            bundledDir.resolve("$code.yml").writeText(
                SNAPSHOTS.dump(snapshot(user, bundledBase[code], shipped)),
                Charsets.UTF_8,
            )
        }

        val default = LocaleResolver.normalize(config.locales.default)
        if (default !in languages) platform.log.warning("locales.default: there is no lang/$default.yml; using en")
        texts = Texts(languages, default)
        resolver = LocaleResolver(config.locales, languages.keys)
        sources = config.locales.sources
        platform.log.info("Languages: ${languages.keys.sorted().joinToString()}, default ${texts.default}")
        // Players already online get their language cached again.
        for (player in platform.players) current[player.uuid] = code(player)

        // The old refresh task is closed before the early return, so a reload with lookups off
        // stops refreshing.
        geoIpTask?.close()
        if (!config.geoIp.lookups) {
            // Lookups off: release the database
            geoIp.close()
            return
        }
        geoIp.open()
        // login only fills countries for new logins, so players already online are looked up here.
        for (player in platform.players) geoIp.country(player.address)?.let { countries[player.uuid] = it }
        geoIpTask = platform.scheduler.every(0L, 864000L, true) {
            if (geoIp.isStale(config.geoIp)) {
                geoIp.refresh(config.geoIp)
                // After a refresh, countries are looked up again for everyone online.
                for (player in platform.players) geoIp.country(player.address)?.let { countries[player.uuid] = it }
            }
        }
    }

    fun stop() {
        geoIpTask?.close()
        geoIp.close()
    }

    fun login(player: UUID, address: InetAddress?) {
        geoIp.country(address)?.let { countries[player] = it }
    }

    /** Cache the language of a newly joined player and report how it was picked. */
    fun joined(player: PlayerAudience) {
        current[player.uuid] = code(player)
        // If explain fails, the join still completes; only the report is skipped.
        runCatching { explain(player) }.getOrNull()?.let {
            picked(it.code, if (it.source == "chosen") "choice" else it.source)
        }
    }

    fun quit(player: UUID) {
        countries.remove(player)
        current.remove(player)
    }

    /** The client locale of a player changed. */
    fun changed(player: UUID, locale: String) {
        // A change of client locale never overrides a stored user choice.
        current[player] = choice(player) ?: resolved(player, locale)
    }

    /** Texts for the [sender], with its placeholders. */
    fun of(sender: Audience?): Lang =
        texts.lang((sender as? PlayerAudience)?.let(::code)).about(platform.placeholders(sender))

    /** Language of the player: the user choice, otherwise the resolved one. */
    fun code(player: PlayerAudience): String = choice(player.uuid) ?: resolved(player.uuid, player.locale)

    fun names(player: PlayerAudience): String = GameNames.locale(code(player), player.locale)

    val codes: Set<String> get() = texts.codes

    /** User choice for current player. */
    fun choice(player: UUID): String? =
        choices(player)?.let(LocaleResolver::normalize)?.takeIf(codes::contains)

    /** Language for the player without a user choice. */
    private fun resolved(player: UUID, client: String): String =
        resolver.resolve(countries[player], client) ?: texts.default

    /** Cache language after user picks one. */
    fun chose(player: PlayerAudience) {
        current[player.uuid] = code(player)
    }

    /** Player language cached while connected; `null` otherwise. */
    fun known(player: UUID): String? = current[player]

    /** Geoip country of a player, as long as they're connected. */
    fun country(player: UUID): String? = countries[player]

    /** How the language was chosen. */
    fun explain(player: PlayerAudience): Choice {
        val country = countries[player.uuid]
        choice(player.uuid)?.let { return Choice(it, "chosen", country, player.locale, sources) }
        val (code, source) = resolver.explain(country, player.locale)
            ?: (texts.default to "default")
        return Choice(code, source, country, player.locale, sources)
    }

    private fun bundled(code: String): Map<String, Any> =
        platform.resource("lang/$code.yml")
            ?.let { it.reader(Charsets.UTF_8).use(Texts::read) }
            ?: emptyMap()

    companion object {
        /** Block-style YAML without line wrapping. */
        private val SNAPSHOTS = Yaml(DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isAllowUnicode = true
            width = Int.MAX_VALUE
        })

        /** Bundled texts overlaid with the server's; server values equal to [base] take the bundled value. */
        fun current(
            user: Map<String, Any>,
            base: Map<String, Any>?,
            bundled: Map<String, Any>,
        ): Map<String, Any> = bundled + user.mapValues { (key, value) ->
            if (base != null && base[key] == value) bundled[key] ?: value else value
        }

        /** Bundled texts overlaid with those server values that still equal [base] and that bundled has. */
        fun snapshot(
            user: Map<String, Any>,
            base: Map<String, Any>?,
            bundled: Map<String, Any>,
        ): Map<String, Any> = bundled + user.mapNotNull { (key, value) ->
            if (base?.get(key) == value && key in bundled) key to value else null
        }
    }
}
