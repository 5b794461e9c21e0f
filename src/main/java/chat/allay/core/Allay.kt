package chat.allay.core

import chat.allay.core.tasks.AgentStore
import chat.allay.core.tasks.Agents
import chat.allay.core.tasks.TaskBook
import chat.allay.core.tools.Books
import chat.allay.core.tools.ButtonStore
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Death
import chat.allay.core.tools.GameNames
import chat.allay.core.tools.Reminders
import chat.allay.core.tools.TimeZones
import chat.allay.core.tools.ToolScope
import chat.allay.expansion.AllayExpansions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/** Server names we accept: 2 to 32 letters, digits, spaces, `.` `_` `-` `'`. */
internal val SERVER_NAME = Regex("[\\p{L}\\p{N} ._'-]{2,32}")

/** Shutdown delay, in milliseconds. */
private const val SHUTDOWN_MS = 3000L

/** Advised length of the about text. */
private const val ABOUT_ADVISED = 2000

/** Longest about text allowed. */
private const val MAX_ABOUT = 10_000

/**
 * The hub: builds and owns every core service, makes the [Game] through [game] once they exist, and starts,
 * reloads and stops them. [T] is the game's tool context.
 *
 * The services built from one [Config] value (credentials, HTTP client, gateway, billing) are built again on
 * [reload]; everything else reads the config through `{ config }`.
 */
class Allay<T : ToolScope>(
    val platform: Platform,
    /** How players write on this platform. */
    private val voice: ChatMode.Voice,
    game: (Allay<T>) -> Game<T>,
) {
    /** The game's side of Allay, as the platform implements it. */
    interface Game<T> {
        /** The buttons that act in the world. */
        val buttons: Clicks.Game
        /** The platform's name, told to the gateway. */
        val loader: String
        /** The client tools the gateway may call. */
        fun tools(): List<ClientTool<T>>
        /** The game's own names in [locale]. */
        fun names(locale: String): Map<String, String>
        /** An item's name in [locale]; null when unknown. */
        fun itemName(id: String, locale: String?): String?
        /** The context a tool call of [run] runs in. */
        fun context(run: Run): T
        /** The cues, as [config] sets them. */
        fun effects(config: Config): Effects
        val software: String
        val gameVersion: String
        val dataVersion: Int?
        val address: String?
        val port: Int
        /** The automation tasks. */
        val tasks: TaskBook
        val agents: Agents
        /** What `/allay cancel` takes down when no answer runs. */
        val shown: Handler.Shown
        /** A player's saved state was loaded. */
        fun loaded(player: UUID, state: PlayerState)
        /** Drops what the game holds about a player. */
        fun forget(player: UUID)
        /** Stops the player's agents; false when none ran. */
        fun stopAgents(player: PlayerAudience): Boolean
        /** Opens the settings menu. */
        fun settings(player: PlayerAudience)
        /** Opens the language picker. */
        fun languages(player: PlayerAudience)
        fun start()
        fun stop()
    }

    private val folder: File = platform.shared
    private val log = platform.log

    /** The config in force; a reload puts a new one here. */
    @Volatile
    var config: Config = Config(yaml())
        private set

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val license = License(folder)
    val serverId: String = PlayerSettings.serverId(folder)
    val locales = Locales(platform)
    val usage = Usage(folder, log)
    val books = Books()
    val consented = Consented(SealedFile(File(folder, Consented.FILE), ::secret, "consented", log), log)
    val consents = Consents(consented) { service }
    val expansions = Expansions(log, { config }, { platform }, locales::names)

    /** Player data goes to whichever gateway client is in force. */
    private val backend = object : PlayerData.Backend {
        override suspend fun state(user: String) = service.players.state(user)
        override suspend fun saveState(user: String, state: PlayerState) = service.players.saveState(user, state)
        override suspend fun death(user: String, death: Death) = service.players.death(user, death)
    }
    val data = PlayerData(
        backend, scope, Spool(SealedFile(File(folder, Spool.FILE), ::secret, "player-data", log)), log,
        consents::agreed, consented::has, { platform.player(it) != null },
    )
    val settings = PlayerSettings(data)
    val languages = Languages(locales, settings)
    val zones = TimeZones(data, locales::country) { config.time.zone }
    val reminders = Reminders(platform, locales, { config.tools.maxReminders }, { effects })
    val quota = QuotaGate(platform, locales, { config }, QuotaBook(folder, log))
    val handler = Handler(this)
    val chat = ChatMode(platform, locales, settings, { player, text, mode, all -> handler.ask(player, text, mode, public = all) }) { voice }
    val history = ChatHistory(platform, { service }, scope, consented::has, { config.tools.enabled("chat_history") }, chat)
    val privacy = PrivacyCommands(platform, locales, settings, data, consented, { service }, scope, ::forget)
    private val announcements = Announcements(folder, log)
    private val store = AgentStore({ service }, serverId, scope, log)

    /** Buttons kept server-side, pressed with `/allay do <id>`. */
    private val buttons = ButtonStore()
    val clicks = Clicks(this, buttons)

    val game: Game<T> = game(this)

    /** The sound and particle cues, read from the config in force. */
    @Volatile
    var effects: Effects = this.game.effects(config)
        private set

    /** The game's names, once started. */
    @Volatile
    var namesOrNull: GameNames? = null
        private set

    /** The gateway's credentials, and the HTTP client and gateway client that carry them. */
    @Volatile lateinit var credentials: Credentials
        private set
    @Volatile private lateinit var http: HttpClient
    @Volatile lateinit var service: Service<T>
        private set
    /** `/allay link`, `init`, `status` and `locale`. */
    @Volatile lateinit var billing: BillingCommands
        private set
    @Volatile lateinit var identity: Identity
        private set
    /** The subscription watcher. */
    @Volatile lateinit var watch: Watch
        private set
    @Volatile lateinit var memory: MemoryCommands
        private set

    init {
        connect()
    }

    /** Builds what hangs on one config value: credentials, the HTTP client, the gateway, billing and memory. */
    private fun connect() {
        val config = config
        credentials = Credentials(config, license)
        http = HttpClient(log, config, credentials)
        service = Service(http, credentials, { this.config }, platform, expansions, game::tools, game::context, ::server)
        val account = Billing(http, { this.config }, license)
        billing = BillingCommands(platform, config, locales, account, AdminSetup(http) { this.config }, credentials, zones, scope)
        identity = Identity(account, config, ::serverName, log)
        watch = Watch(account, announcements, credentials, platform, locales, scope, billing::zone)
        memory = MemoryCommands(platform, locales, service, scope, buttons)
    }

    /** Starts every service and the game. */
    fun start() {
        locales.choices = { settings.of(it).language }
        locales.picked = usage::picked
        data.loaded = game::loaded
        locales.load(config)
        data.start()
        namesOrNull = GameNames(folder, game.gameVersion, log, game::names)
        game.agents.usage = usage
        game.agents.consents = { consents }
        game.agents.store = store
        AllayExpansions.bind(expansions)
        game.start()
        watch.start()
        scope.launch { identity.ensure() }
        quota.report()
        // Players already online (a reload of the server) are taken up as if they had just joined.
        for (player in platform.players) {
            chat.joined(player)
            joined(player)
        }
    }

    /** Stops the game and every service, sending what is unsent within [SHUTDOWN_MS]. */
    fun stop() {
        game.stop()
        AllayExpansions.bind(null)
        watch.stop()
        data.stop(SHUTDOWN_MS)
        store.stop(SHUTDOWN_MS)
        locales.stop()
        scope.cancel()
        close(http)
    }

    /** Reads the config and the languages again; [by] is told how it went. */
    fun reload(by: Audience) {
        val fresh = try {
            Config(yaml())
        } catch (error: Exception) {
            log.warning("Couldn't read config.yml: ${error.message}")
            return locales.of(by).send(by, "messages.reload_failed", "error" to (error.message ?: error.javaClass.simpleName))
        }
        val old = http
        watch.stop()
        config = fresh
        connect()
        close(old)
        locales.load(fresh)
        effects = game.effects(fresh)
        namesOrNull?.forget()
        expansions.reload()
        watch.start()
        scope.launch { identity.ensure() }
        quota.report()
        log.info("${by.name} reloaded Allay")
        locales.of(by).send(by, "messages.reloaded")
    }

    /** A player joined: their saved data is fetched, and the game's names in their language. */
    fun joined(player: PlayerAudience) {
        data.join(player.uuid)
        val names = namesOrNull ?: return
        val locale = locales.names(player)
        scope.launch { names.fetch(listOf(locale)) }
    }

    /** A player left: their changes are sent, and the game drops what it held for them. */
    fun quit(player: UUID) {
        data.quit(player)
        game.forget(player)
    }

    /** Drops what the game and the hub hold about a player, as when they erase their data or withdraw. */
    private fun forget(player: UUID) {
        platform.player(player)?.let(game::stopAgents)
        game.forget(player)
        reminders.forget(player)
        books.forget(player)
        usage.forget(player)
    }

    /** `config.yml` of the data folder, copied out of the plugin first when missing, over the bundled one. */
    fun yaml(): YamlConfig {
        val file = File(folder, "config.yml")
        if (!file.exists()) platform.resource("config.yml")?.use { input ->
            folder.mkdirs()
            file.outputStream().use(input::copyTo)
        }
        val own = if (file.isFile) file.reader(Charsets.UTF_8).use(YamlConfig::parse) else emptyMap()
        val bundled = platform.resource("config.yml")?.reader(Charsets.UTF_8)?.use(YamlConfig::parse) ?: emptyMap()
        return YamlConfig(own, bundled)
    }

    /** What sealed files are sealed under: the server.token, else the licence. */
    private fun secret(): String? = config.server.token.ifEmpty { null } ?: license.read()

    /** The server's name for billing: its MOTD without colours, when it is one we accept. */
    private fun serverName(): String? = platform.motd?.let { Legacy.strip(it).trim() }?.takeIf(SERVER_NAME::matches)

    /** The server facts sent with each ask. */
    private fun server() = Protocol.Server(
        id = serverId, software = game.software, game_version = game.gameVersion, data_version = game.dataVersion,
        plugin_version = platform.version, loader = game.loader,
    )

    /** Lets the client's threads and connections go. */
    private fun close(http: HttpClient) {
        http.client.dispatcher.executorService.shutdown()
        http.client.connectionPool.evictAll()
    }
}
