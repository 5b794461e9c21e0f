/*
 * Runs the Service client over HTTP against a Gateway started on port 0, so it takes a free
 * loopback port. It also uses a temporary folder for the License and a language with one error
 * text. config lays a server section pointing at that gateway over the bundled config.yml.
 * credentials and service then wire a fresh HttpClient, Credentials and TestPlatform on every
 * call. stop closes the gateway and deletes the folder after each test.
 */
package chat.allay.core

import chat.allay.core.tools.ToolScope
import chat.allay.stubs.gateway.Gateway
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.util.UUID
import java.util.logging.Logger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The client against the gateway stand-in on a free loopback port. */
class ServiceTest {
    private val gateway = Gateway(0, "secret").start()
    private val folder = Files.createTempDirectory("allay").toFile()
    private val log = Logger.getLogger("test")
    /**
     * The RATE_LIMITED text carries a {seconds} placeholder, which the error test expects filled
     * with 5.
     */
    private val lang = Texts(mapOf("en" to mapOf("errors.api.RATE_LIMITED" to "wait {seconds} s")), "en").lang("en")
    /**
     * Every key the inline YAML leaves out is read from this bundled config.
     */
    private val bundled = javaClass.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)

    private fun config(token: String) =
        Config(YamlConfig(YamlConfig.parse("server: {url: \"${gateway.url()}\", token: \"$token\"}"), bundled))

    private fun credentials(token: String) = config(token).let { Credentials(it, License(folder)) to it }

    private fun service(): Service<ToolScope> {
        val (credentials, config) = credentials("secret")
        val platform = TestPlatform()
        return Service(HttpClient(log, config, credentials), credentials, { config }, platform,
            Expansions(log, { config }, { platform }), { emptyList() }, { TODO() }, { null })
    }

    /**
     * Each call builds a new Service and blocks until chat returns, so the Run already holds the
     * answer; an exception from chat reaches the caller, which the error test relies on.
     */
    private fun ask(message: String, listener: Service.Listener = object : Service.Listener {}): Run =
        Run(Fakes.asker, Run.Mode.ASK, lang, 1).also { runBlocking { service().chat(it, message, listener) } }

    @AfterTest
    fun stop() {
        gateway.close()
        folder.deleteRecursively()
    }

    @Test
    fun `a stream cut short resumes after the last frame it had`() {
        var reconnects = 0
        // The listener counts reconnects; exactly one is expected, and the answer must still be
        // whole, with no frame lost or repeated after the resume.
        val run = ask("break the stream", object : Service.Listener {
            override fun reconnecting(run: Run, seconds: Long) { reconnects++ }
        })
        assertEquals(1, reconnects)
        assertEquals("You said: break the stream (3 words; message 1 of this conversation)", run.answer())
    }

    @Test
    fun `an error frame becomes the error handler's text`() {
        // An error frame naming RATE_LIMITED must surface as ApiErrorException, and ErrorHandler
        // fills its seconds into the language text, giving 5.
        val error = assertFailsWith<ApiErrorException> { ask("error RATE_LIMITED") }
        assertEquals("wait 5 s", ErrorHandler.message(lang, error))
    }

    @Test
    fun `a memory remembered is listed`() = runBlocking {
        val service = service()
        val user = UUID.randomUUID().toString()
        // The place, including its negative z, must come back from memories unchanged, along with
        // the label and tags.
        service.remember(user, "the base is by the lake", Service.Place(10, 64, -20, "overworld"), "Base", listOf("home"))
        val memory = service.memories(user).single()
        assertEquals("Base", memory.label)
        assertEquals(listOf("home"), memory.tags)
        assertEquals(Service.Place(10, 64, -20, "overworld"), memory.place)
    }
}

/** Only what the client reads of the asker. */
private object Fakes {
    /**
     * Grants every permission and stands at a fixed position; its uuid is random on each run.
     */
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
}
