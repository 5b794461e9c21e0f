/*
 * Drives the plugin end to end from console lines, as a test server host loads it from a temporary
 * plugins folder next to a local gateway. Setup writes the plugin jar, an example expansion jar, a
 * config and a quota file. It then routes System.out into a buffer and joins four players, one an
 * operator who has agreed to the privacy terms. Each test types lines through run and waits for an
 * expected line in the output printed since. The host, the players and the buffer are shared by
 * every test in order of execution, so a test that changes a player's state undoes it where others
 * depend on it.
 */
package chat.allay.spigot

import chat.allay.expansion.AllayExpansion
import chat.allay.expansion.AllayExpansions
import chat.allay.expansion.AllayTool
import chat.allay.expansion.ToolCall
import chat.allay.expansion.ToolResult
import chat.allay.stubs.gateway.Gateway
import chat.allay.stubs.server.Host
import chat.allay.stubs.server.Main
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.spi.ToolProvider
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import org.bukkit.Bukkit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/** Each command job as a player or the console types it, through the plugin as the stand-in server loads it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommandJobsTest {
    /**
     * Port 0 lets the gateway pick a free port, and the config below points at gateway.url() with
     * the same token.
     */
    private val gateway = Gateway(0, "jobs-token").start()
    /**
     * Collects every byte printed after setup; run reads only what was added since its own call.
     */
    private val out = ByteArrayOutputStream()
    /**
     * The real stdout is kept both to echo output live and to be restored in stop.
     */
    private val console = System.out
    private val server = Bukkit.getServer()
    private lateinit var host: Host
    private lateinit var folder: File

    @BeforeAll
    fun start() {
        // The plugin's classes are on the class path: its jar holds only plugin.yml, as the host loads from jars.
        val plugins = File(Files.createTempDirectory("allay-jobs").toFile(), "plugins").apply { mkdirs() }
        // The jar carries only plugin.yml; the classes themselves come from the test class path.
        JarOutputStream(File(plugins, "allay.jar").outputStream()).use {
            it.putNextEntry(JarEntry("plugin.yml"))
            it.write(javaClass.getResourceAsStream("/plugin.yml")!!.readBytes())
        }
        // Another plugin's expansion, from its own jar; it sorts before allay.jar, so it loads after only by its depend.
        exampleJar(File(plugins, "Stacks.jar"))
        folder = File(plugins, "Allay").apply { mkdirs() }
        // The quota gives 10 USD a month, split by tier weight, with default at 1 and vip at 4.
        File(plugins, "Allay/config.yml").writeText(
            "server: {url: \"${gateway.url()}\", token: jobs-token}\nmetrics: false\ngeoip: {lookups: false}\n" +
                "quota: {enabled: true, monthly_usd: 10, daily: false, tiers: {default: 1, vip: 4}}\n")
        // This month Gus spent more than his share (10 * 1/4), Hal less.
        File(folder, "quota.json").writeText(
            """{"month": "${java.time.YearMonth.now()}", "spent": {"${id("Gus")}": 3.0, "${id("Hal")}": 1.0}}""")
        // Each byte goes to the buffer and to the console, and the PrintStream flushes
        // automatically in UTF-8.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); console.write(b) }
        }, true, Charsets.UTF_8))
        host = Host(plugins, false)
        host.loadPlugins()
        // Alex, an operator, may run commands through Allay.
        run("join Alex", "join Bea", "join Cy", "join Dee", "op Alex", "Alex: /allay privacy agree", "Alex: /allay privacy age 20",
            until = "[Alex] Thank you! Allay will answer you now.")
    }

    @AfterAll
    fun stop() {
        // The host is shut down before the gateway closes, so the plugin can still reach the
        // gateway while it stops.
        host.shutdown()
        gateway.close()
        System.setOut(console)
        // Puts back the Bukkit server that the host replaced while loading.
        Bukkit.setServer(server)
    }

    @Test
    fun ask() {
        run("Alex: /ask hello there", until = "[Alex] You said: hello there")
        run("Alex: /ask tool get_player_status {}", until = "[Alex] get_player_status returned: Health 20.0/20.0")
        // A console call works for a world tool, while find_item below is refused because it needs
        // a player in the game.
        run("/ask tool get_world {}", until = "[console] get_world returned: Day 1,")
        run("""/ask tool find_item {"item": "oak_log"}""", until = "[console] find_item refused: only a player in the game")
    }

    @Test
    fun `expansion tools are offered and run`() {
        // Expansion tools are offered as x_<id>_<tool name>, so id "old" with tool "count" is
        // called x_old_count, and the example jar's "stacks" expansion gives x_stacks_count.
        AllayExpansions.register(object : AllayExpansion {
            override fun id() = "old"
            override fun requiresApi() = "1.3.0"
            override fun tools() = listOf(object : AllayTool {
                override fun name() = "count"
                override fun description() = "tells n back"
                override fun run(call: ToolCall) = ToolResult.text("n=${call.args().asMap()["n"]}")
            })
        })
        try {
            // 200 items make 3 full stacks of 64, which is 192, and 8 are left over.
            run("""Alex: /ask tool x_stacks_count {"items": 200}""", until = """[Alex] x_stacks_count returned: {"text":"200 items are 3 stacks of 64 and 8 more"}""")
            run("Alex: /ask tool x_stacks_count {}", until = "[Alex] x_stacks_count refused: items is required")
            run("""Alex: /ask tool x_old_count {"n": 3}""", until = """[Alex] x_old_count returned: {"text":"n=3"}""")
        } finally {
            // The expansion is removed even when an assertion fails, so later tests see only the
            // jar's expansion.
            AllayExpansions.unregister("old")
        }
    }

    @Test
    fun askall() {
        assertContains(run("Alex: /askall what time", until = "[Bea] You said: what time"), "[Bea] Alex asks Allay: what time")
    }

    @Test
    fun askx() {
        run("Alex: /askx run /say hi", until = "[Bea] [Alex] hi")
    }

    @Test
    fun `search_commands finds a command the asker may not run`() {
        // Dee has to agree and state an age first, or Allay would answer with the privacy dialog
        // instead.
        run("Dee: /allay privacy agree", "Dee: /allay privacy age 20", until = "[Dee] Thank you! Allay will answer you now.")
        run("""Dee: /ask tool search_commands {"command": "give Dee stone"}""", until = "[Dee] search_commands returned: Found 1 command {")
    }

    @Test
    fun `chat mode routes by prefix`() {
        run("Alex: /allay chat on", until = "[Alex] Chat mode is on")
        run("Alex: ? how do I brew", until = "[Bea] You said: how do I brew")
        run("Alex: ! run /say yo", until = "[Bea] [Alex] yo")
        run("Alex: ~ just talking", until = "[Bea] <Alex> just talking")
        // Without a prefix, chat in chat mode goes only to Allay, so no line for Bea may show up.
        assertFalse("[Bea]" in run("Alex: only for Allay", until = "[Alex] You said: only for Allay"))
        run("Alex: /allay chat off", until = "[Alex] Chat mode is off")
    }

    @Test
    fun `settings menu`() {
        run("Cy: /allay", until = "10: WRITABLE_BOOK \"Chat mode\"")
        // Slot 10 holds the chat-mode book, and clicking it switches chat mode on and redraws the
        // item with "On".
        val clicked = run("click Cy 10", until = "[Cy] Chat mode is on")
        assertTrue(clicked.lines().any { "10: WRITABLE_BOOK" in it && "| On |" in it }, clicked)
        // Switched off again so Cy's chat is plain for the other tests.
        run("Cy: /allay chat off", until = "[Cy] Chat mode is off")
    }

    @Test
    fun language() {
        assertContains(run("Dee: /allay language", until = "[Dee] menu \"Language\""), "\"Deutsch\"")
    }

    @Test
    fun hints() {
        run("Dee: /allay hints off", until = "[Dee] Allay won't show the chat-mode tip")
        run("Dee: /allay hints", until = "[Dee] Allay will show the chat-mode tip")
    }

    @Test
    fun privacy() {
        // Fay's age is asked only after she agrees, and withdrawing consent makes the next /ask
        // show the data dialog again.
        run("join Fay", "Fay: /allay privacy agree", until = "[Fay] dialog \"Your age\"")
        run("Fay: /allay privacy age 20", until = "[Fay] Thank you! Allay will answer you now.")
        run("Fay: /allay privacy withdraw confirm", until = "[Fay] Done: Allay has forgotten you")
        run("Fay: /ask hi", until = "[Fay] dialog \"Allay and your data\"")
    }

    @Test
    fun `chat history reset`() {
        run("/allay chathistory reset", until = "Type /allay chathistory reset confirm")
        run("/allay chathistory reset confirm", until = "[console] Chat history erased")
    }

    @Test
    fun `status, link, init and locale from the console`() {
        run("/allay status", until = "[console] Allay status")
        run("/allay link", until = "[console] Error: this stand-in gateway takes no payments")
        run("/allay init", until = "${gateway.url()}/panel/")
        run("/allay locale Alex", until = "[console] Alex gets en")
    }

    @Test
    fun `cancel and close`() {
        // The player and the console each get their own "Nothing is running." reply.
        assertContains(run("Bea: /allay cancel", "/allay cancel", until = "[console] Nothing is running."), "[Bea] Nothing is running.")
        run("Bea: /allay privacy", "Bea: /allay close", until = "[Bea] (dialog closed)")
    }

    @Test
    fun `new conversation`() {
        run("Alex: /allay new", until = "[Alex] New conversation.")
        run("Alex: /ask once more", until = "(2 words; message 1 of this conversation)")
    }

    @Test
    fun memory() {
        run("Alex: /allay memory add my base is at 100 64 100", until = "button ⌖ my base is at 100 64 100")
        run("/allay memory add a console note", until = "[console] Remembered: a console note")
        run("/allay memory", until = "[console] 1. a console note")
        val said = run("""Alex: /ask button {"kind": "note", "label": "Keep", "text": "the old mine", "x": 5, "y": 40, "z": -7}""",
            until = "[/allay do ")
        // The button's command is printed as [/allay do <id>], and running that id presses it.
        val id = Regex("""\[/allay do (\w+)]""").find(said)!!.groupValues[1]
        run("Alex: /allay do $id", until = "[Alex] Remembered: the old mine at 5 40 -7 in the Overworld")
    }

    @Test
    fun reload() {
        run("/allay reload", until = "[console] Allay's config and languages are reloaded.")
    }

    @Test
    fun `a button runs through allay do`() {
        val said = run("""Alex: /ask button {"kind": "say", "label": "Go", "text": "pressed"}""", until = "[/allay do ")
        val id = Regex("""\[/allay do (\w+)]""").find(said)!!.groupValues[1]
        run("Alex: /allay do $id", until = "[Bea] <Alex> pressed")
    }

    @Test
    fun `send_message whispers to one player`() {
        val said = run("""Alex: /ask tool send_message {"to": "Bea", "text": "psst"}""", until = "[Alex] send_message returned: Sent to Bea")
        assertContains(said, "[Bea] Alex whispers to you: psst")
        assertFalse("[Cy]" in said)
    }

    @Test
    fun `tab completion`() {
        run("tab Alex /allay la", until = "[Alex] tab: language")
        run("tab console /allay chathistory ", until = "[console] tab: reset")
    }

    @Test
    fun `quota refuses a spent share only`() {
        for (name in listOf("Gus", "Hal")) run("join $name", "$name: /allay privacy agree", "$name: /allay privacy age 20",
            until = "[$name] Thank you! Allay will answer you now.")
        // Gus has spent 3.0 against a share of 2.5, so he is refused until the first day of next
        // month; Hal's 1.0 is under the share.
        run("Gus: /ask hi", until = "[Gus] You've used up your Allay quota. It renews ${java.time.YearMonth.now().plusMonths(1).atDay(1)}")
        run("Hal: /ask hi", until = "[Hal] You said: hi")
    }

    @Test
    fun `usage book holds an ask`() {
        run("join Ivy", "Ivy: /allay privacy agree", "Ivy: /allay privacy age 20", until = "[Ivy] Thank you!")
        run("Ivy: /ask count this", until = "[Ivy] You said: count this")
        val usage = File(folder, "usage.json")
        // The stand-in charges its tokens, so the cost isn't 0.
        val record = Regex(""""${id("Ivy")}":\{"questions":\{"ask":1},"input":[1-9]\d*,"output":[1-9]\d*,"cost":(?!0\.0,)""")
        // usage.json is read before each wait of 2 ticks, up to 50 times, and the test returns as
        // soon as Ivy's record matches.
        repeat(50) { if (usage.isFile && record.containsMatchIn(usage.readText())) return; Main.run(host, "wait 2") }
        fail(usage.takeIf { it.isFile }?.readText() ?: "no usage.json")
    }

    /**
     * Builds the name-based UUID that an offline-mode server gives a player, which is the key
     * quota.json and usage.json use.
     */
    private fun id(name: String) = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    /** Runs console [lines], then waits a few ticks at a time (10 s at most) for [until]; gives the output since. */
    private fun run(vararg lines: String, until: String): String {
        // The buffer's length now marks where this call's output starts.
        val from = out.size()
        lines.forEach { Main.run(host, it) }
        // 100 waits of 2 ticks each come to 200 ticks, which is 10 seconds at 20 ticks a second.
        repeat(100) {
            // Only the bytes written since the start mark are decoded, so older lines can't
            // satisfy until.
            val said = out.toByteArray().let { String(it, from, it.size - from, Charsets.UTF_8) }
            if (until in said) return said
            Main.run(host, "wait 2")
        }
        fail("no \"$until\" after ${lines.toList()}")
    }
}

/** The README's example plugin (example/) built as its command does, against the plugin's classes, into [jar]. */
internal fun exampleJar(jar: File): File {
    val classes = Files.createTempDirectory("example").toString()
    // The class path is the jar or directory that holds the expansion v2 API and the one that
    // holds JavaPlugin, joined with the platform's separator.
    val path = listOf(chat.allay.expansion.v2.Expansion::class.java, org.bukkit.plugin.java.JavaPlugin::class.java)
        .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
    // Runs a JDK tool in process with its output on stderr, and stops the build with an error on
    // any non-zero exit code.
    fun tool(name: String, vararg args: String) = check(ToolProvider.findFirst(name).get().run(System.err, System.err, *args) == 0) { "$name failed" }
    // The paths are relative to the working directory, which is expected to be the project root
    // holding example/.
    tool("javac", "-d", classes, "-cp", path, *File("example/src/com/example/stacks").listFiles()!!.map { it.path }.toTypedArray())
    // The jar holds the compiled classes plus everything in example/resources.
    tool("jar", "cf", jar.path, "-C", classes, ".", "-C", "example/resources", ".")
    return jar
}
