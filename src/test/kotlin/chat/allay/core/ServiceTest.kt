package chat.allay.core

import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.ToolScope
import chat.allay.stubs.gateway.Gateway
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.util.UUID
import java.util.logging.Logger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The client against the gateway stand-in on a free loopback port. */
class ServiceTest {
    private val gateway = Gateway(0, "secret").start()
    private val folder = Files.createTempDirectory("allay").toFile()
    private val log = Logger.getLogger("test")
    private val lang = Texts(mapOf("en" to mapOf("errors.api.RATE_LIMITED" to "wait {seconds} s")), "en").lang("en")
    private val bundled = javaClass.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)

    private fun config(token: String) =
        Config(YamlConfig(YamlConfig.parse("server: {url: \"${gateway.url()}\", token: \"$token\"}"), bundled))

    private fun credentials(token: String) = config(token).let { Credentials(it, License(folder)) to it }

    /** What the one client tool got. */
    private val called = mutableListOf<JsonObject>()

    private val tool = object : ClientTool<ToolScope> {
        override val name = "get_server"
        override fun run(context: ToolScope, args: JsonObject): ToolOutput {
            called += args
            return ToolOutput(buildJsonObject { put("players", 3) }, "3 players online")
        }
    }

    private fun service(): Service<ToolScope> {
        val (credentials, config) = credentials("secret")
        val platform = Fakes.platform(log)
        return Service(HttpClient(log, config, credentials), credentials, { config }, platform,
            Expansions(log, { config }, { platform }), { listOf(tool) }, { Fakes.scope }, { null })
    }

    private fun ask(message: String, listener: Service.Listener = object : Service.Listener {}): Run =
        Run(Fakes.asker, Run.Mode.ASK, lang, 1).also { runBlocking { service().chat(it, message, listener) } }

    @AfterTest
    fun stop() {
        gateway.close()
        folder.deleteRecursively()
    }

    @Test
    fun `an ask streams its answer and runs the client tool the gateway calls`() {
        val tools = mutableListOf<String>()
        val run = ask("tool get_server {\"world\":\"end\"}", object : Service.Listener {
            override fun tool(run: Run, name: String, args: JsonObject, output: ToolOutput) { tools += name }
        })
        assertEquals(listOf(JsonObject(mapOf("world" to JsonPrimitive("end")))), called)
        assertEquals(listOf("get_server"), tools)
        assertEquals("get_server returned: 3 players online.", run.answer())
        assertEquals("stand-in", run.model)
        assertTrue(run.input.get() > 0)
    }

    @Test
    fun `a stream cut short resumes after the last frame it had`() {
        var reconnects = 0
        val run = ask("break the stream", object : Service.Listener {
            override fun reconnecting(run: Run, seconds: Long) { reconnects++ }
        })
        assertEquals(1, reconnects)
        assertEquals("You said: break the stream (3 words; message 1 of this conversation)", run.answer())
    }

    @Test
    fun `an error frame becomes the error handler's text`() {
        val error = assertFailsWith<ApiErrorException> { ask("error RATE_LIMITED") }
        assertEquals("wait 5 s", ErrorHandler.message(lang, error))
    }

    @Test
    fun `a licence is refused and the token gets an unpaid status`() {
        License(folder).write("abc.def")
        val (refused, noToken) = credentials("")
        val error = assertFailsWith<ApiErrorException> {
            Billing(HttpClient(log, noToken, refused), { noToken }, License(folder)).status()
        }
        assertEquals("LICENSE_INVALID", error.apiError.code)
        val (token, config) = credentials("secret")
        val status = Billing(HttpClient(log, config, token), { config }, License(folder)).status()
        assertTrue(status.billing)
        assertFalse(status.active)
        assertEquals(null, status.plan)
    }

    @Test
    fun `a memory remembered is listed`() = runBlocking {
        val service = service()
        val user = UUID.randomUUID().toString()
        service.remember(user, "the base is by the lake", Service.Place(10, 64, -20, "overworld"), "Base", listOf("home"))
        val memory = service.memories(user).single()
        assertEquals("Base", memory.label)
        assertEquals(listOf("home"), memory.tags)
        assertEquals(Service.Place(10, 64, -20, "overworld"), memory.place)
    }
}

/** Only what the client reads of the server and of a tool call. */
private object Fakes {
    val asker = object : Asker {
        override val name = "Alex"
        override val uuid: UUID = UUID.randomUUID()
        override val operator = false
        override val locale = "en_us"
        override val dimension = "overworld"
        override val gameMode = "survival"
        override fun can(permission: String) = true
        override val time = 6000
        override val day = 1L
        override val weather = "clear"
        override val position = Protocol.Position(0, 64, 0, "overworld", "world")
    }

    val scope = object : ToolScope {
        override val asker get() = TODO()
        override val services get() = TODO()
        override val lang get() = TODO()
        override val task: chat.allay.core.tasks.Task? = null
        override val sent get() = TODO()
        override fun requireAsker() = TODO()
        override fun nameOf(player: UUID, name: String) = name
    }

    fun platform(log: Logger) = object : Platform {
        override val scheduler = object : Scheduler {
            override val onMain = false
            override fun main(block: () -> Unit) = block()
            override fun later(delay: Long, block: () -> Unit) = TODO()
            override fun every(delay: Long, period: Long, async: Boolean, block: () -> Unit) = TODO()
            override fun <T> call(delay: Long, block: () -> T) = block()
        }
        override val log = log
        override val players = emptyList<PlayerAudience>()
        override fun visible(viewer: Audience, target: PlayerAudience) = true
        override fun player(uuid: UUID): PlayerAudience? = null
        override fun player(name: String): PlayerAudience? = null
        override fun asker(sender: Audience, language: String?) = asker
        override val enabled = true
        override val shared get() = TODO()
        override fun resource(path: String) = null
        override fun placeholders(sender: Audience?) = null
        override val motd = null
        override val version = "test"
    }
}
