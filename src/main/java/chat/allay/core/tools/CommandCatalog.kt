package chat.allay.core.tools

import chat.allay.core.Lang
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale

/** The server's commands, searchable; [H] is the game's own command behind each entry. */
class CommandCatalog<H>(val entries: List<Entry<H>>) {

    /** One command: its [name], [aliases], the plugin it comes from ([source]), its [description] and [usage], and its [handle]. */
    class Entry<H>(
        val name: String,
        val aliases: List<String>,
        val source: String?,
        val description: String?,
        val usage: String?,
        val handle: H,
    )

    /** Keeps one catalog while the number of commands is unchanged and it is younger than [maxAgeMillis]. */
    class Cache<H>(private val maxAgeMillis: Long) {
        private var key: Int? = null
        private var catalog: CommandCatalog<H>? = null
        private var builtAt = 0L

        @Synchronized
        fun get(key: Int, build: () -> CommandCatalog<H>): CommandCatalog<H> {
            val now = System.currentTimeMillis()
            catalog?.takeIf { this.key == key && now - builtAt < maxAgeMillis }?.let { return it }
            return build().also { this.key = key; catalog = it; builtAt = now }
        }

        @Synchronized
        fun clear() {
            key = null
            catalog = null
        }
    }

    /** What a typed command line meets: it runs ([OK]), the server has no such command, the player may not, or the command turns the line down. */
    enum class Verdict { OK, UNKNOWN, FORBIDDEN, REJECTED }

    /** A line's [verdict], the plugin behind the command ([source]), its [usage], and what was wrong ([detail]). */
    class Check(val verdict: Verdict, val source: String? = null, val usage: String? = null, val detail: String? = null)

    /**
     * The search_commands tool: the commands matching `query` (or `queries`), with plugins in
     * [hidden] and commands in [blocked] left out, those the asker may not run marked ([mayRun]), and
     * its usage ([usages] for commands that know their own); a `command` line is [check]ed instead.
     */
    fun run(
        lang: Lang,
        args: JsonObject,
        hidden: Collection<String>,
        blocked: Collection<String>,
        mayRun: (H) -> Boolean,
        check: (String) -> Check,
        usages: (List<Entry<H>>) -> Map<Entry<H>, String>,
    ): ToolOutput {
        val hiddenSet = hidden.map { it.lowercase(Locale.ROOT) }.toSet()
        val blockedSet = blocked.map { label(it) }.toSet()
        val visible = entries.filter { entry ->
            entry.source?.lowercase(Locale.ROOT) !in hiddenSet &&
                (listOf(entry.name) + entry.aliases).none { label(it) in blockedSet }
        }
        args.string("command")?.let { line ->
            val typed = label(line)
            val entry = visible.firstOrNull { typed == it.name || typed in it.aliases }
            val result = if (entry == null) Check(Verdict.UNKNOWN) else check(line)
            return ToolOutput(buildJsonObject {
                put("command", "/$typed")
                put("verdict", result.verdict.name.lowercase(Locale.ROOT))
                result.source?.let { put("plugin", it) }
                result.usage?.let { put("usage", it) }
                result.detail?.let { put("detail", it) }
            }, lang.text(if (entry != null) "summary.commands_found" else "summary.commands_none", "count" to 1))
        }
        val queries = args.asked("queries", "query", MAX_QUERIES).orEmpty()
        val limit = (args.int("limit") ?: MAX_HITS).coerceIn(1, 50)
        val found = (if (queries.isEmpty()) visible.sortedBy { it.name }
        else visible.map { entry -> entry to queries.maxOf { score(entry, it) } }
            .filter { it.second > 0 }.sortedWith(compareByDescending<Pair<Entry<H>, Int>> { it.second }.thenBy { it.first.name })
            .map { it.first })
        val shown = found.take(limit)
        val own = usages(shown)
        val result = buildJsonObject {
            put("commands", JsonArray(shown.map { entry ->
                buildJsonObject {
                    put("name", "/${entry.name}")
                    if (entry.aliases.isNotEmpty()) put("aliases", JsonArray(entry.aliases.map { JsonPrimitive("/$it") }))
                    entry.source?.let { put("plugin", it) }
                    entry.description?.let { put("description", it) }
                    (own[entry] ?: entry.usage)?.let { put("usage", it) }
                    if (!mayRun(entry.handle)) put("may_run", false)
                }
            }))
            if (found.size > shown.size) put("more", found.size - shown.size)
        }
        return ToolOutput(result, if (shown.isEmpty()) lang.text("summary.commands_none")
        else lang.text("summary.commands_found", "count" to shown.size))
    }

    /** How well [entry] matches [query]: its name, an alias, its plugin, or words of its description. */
    private fun score(entry: Entry<H>, query: String): Int {
        val q = label(query)
        if (q.isEmpty()) return 0
        val words = query.lowercase(Locale.ROOT).split(Regex("\\W+")).filter { it.length > 1 }
        val text = listOfNotNull(entry.description, entry.usage).joinToString(" ").lowercase(Locale.ROOT)
        return when {
            entry.name == q -> 100
            q in entry.aliases -> 90
            entry.name.startsWith(q) || entry.aliases.any { it.startsWith(q) } -> 70
            entry.source?.lowercase(Locale.ROOT) == q -> 60
            q in entry.name -> 50
            words.isNotEmpty() && words.all { it in text || it in entry.name } -> 40
            words.any { it.length > 2 && it in text } -> 20
            else -> 0
        }
    }

    companion object {
        private const val MAX_QUERIES = 5
        private const val MAX_HITS = 15

        /** The plain text of a description or usage: formatting codes gone, spaces folded. */
        fun text(s: String): String = Catalog.plain(s).replace(Regex("\\s+"), " ").trim()

        /** The label of a typed command line: "/Tp Alex" gives "tp". */
        fun label(line: String): String =
            line.trim().removePrefix("/").substringBefore(' ').lowercase(Locale.ROOT)
    }
}
