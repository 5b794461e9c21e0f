package chat.allay.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.logging.Logger

/**
 * Each player's all-time usage, kept in `usage.json` in [folder]: questions by command, tokens, dollars and
 * how long answers took. Agent wakes count their tokens and dollars but no question.
 */
class UsageBook(folder: File, private val log: Logger) {
    private val file = File(folder, "usage.json")
    private val records = HashMap<String, Record>()

    /** One player's numbers as they are stored. */
    @Serializable
    private data class Record(
        val questions: Map<String, Long> = emptyMap(),
        val input: Long = 0,
        val output: Long = 0,
        val cost: Double = 0.0,
        /** The seconds of the last [KEPT] answers, for the average and the median. */
        val seconds: List<Double> = emptyList(),
        val answers: Long = 0,
    )

    /** One player's numbers, or everyone's. */
    class Totals(
        val asked: Long,
        /** Questions by `ask`, `askall`, `askx`. */
        val questions: Map<String, Long>,
        val input_tokens: Long,
        val output_tokens: Long,
        val cost: Double,
        val answers: Long,
        val averageSeconds: Double?,
        val medianSeconds: Double?,
    )

    private val serializer = MapSerializer(String.serializer(), Record.serializer())

    init {
        runCatching { if (file.isFile) records += Protocol.json.decodeFromString(serializer, file.readText()) }
            .onFailure { log.warning("Couldn't read usage.json: ${it.message}; usage counts start over") }
    }

    /** Books one finished run; [command] is `ask`, `askall` or `askx`, null for an agent's wake. */
    @Synchronized
    fun ran(player: UUID?, command: String?, input: Long, output: Long, usd: Double, answeredMillis: Long?) {
        val key = player?.toString() ?: CONSOLE
        val was = records[key] ?: Record()
        records[key] = was.copy(
            questions = command?.let { was.questions + (it to (was.questions[it] ?: 0L) + 1) } ?: was.questions,
            input = was.input + input.coerceAtLeast(0),
            output = was.output + output.coerceAtLeast(0),
            cost = was.cost + usd.coerceAtLeast(0.0),
            seconds = answeredMillis?.let { (was.seconds + it / 1000.0).takeLast(KEPT) } ?: was.seconds,
            answers = was.answers + if (answeredMillis != null) 1 else 0,
        )
        save()
    }

    /** Drops what is kept about [player]. */
    @Synchronized
    fun forget(player: UUID) {
        if (records.remove(player.toString()) != null) save()
    }

    /** Everyone's numbers, the console's included. */
    @Synchronized
    fun total(): Totals = totals(records.values)

    /** Each player's numbers. */
    @Synchronized
    fun players(): Map<UUID, Totals> = records.entries.mapNotNull { (key, record) ->
        runCatching { UUID.fromString(key) }.getOrNull()?.let { it to totals(listOf(record)) }
    }.toMap()

    /** One player's numbers, or null when they never asked. */
    @Synchronized
    fun player(id: UUID): Totals? = records[id.toString()]?.let { totals(listOf(it)) }

    private fun totals(of: Collection<Record>): Totals {
        val questions = HashMap<String, Long>()
        of.forEach { record -> record.questions.forEach { (command, n) -> questions.merge(command, n, Long::plus) } }
        val seconds = of.flatMap { it.seconds }.sorted()
        return Totals(
            asked = questions.values.sum(),
            questions = questions,
            input_tokens = of.sumOf { it.input },
            output_tokens = of.sumOf { it.output },
            cost = of.sumOf { it.cost },
            answers = of.sumOf { it.answers },
            averageSeconds = seconds.takeIf { it.isNotEmpty() }?.average(),
            medianSeconds = seconds.takeIf { it.isNotEmpty() }?.let {
                if (it.size % 2 == 1) it[it.size / 2] else (it[it.size / 2 - 1] + it[it.size / 2]) / 2
            },
        )
    }

    private fun save() = runCatching {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(Protocol.json.encodeToString(serializer, records))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }.onFailure { log.warning("Couldn't save usage.json: ${it.message}") }

    private companion object {
        const val CONSOLE = "console"
        const val KEPT = 200
    }
}
