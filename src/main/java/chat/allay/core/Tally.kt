package chat.allay.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong

/**
 * In-process usage statistics: counters and distributions only, never who asked or what.
 *
 * The hooks touch only atomics and concurrent maps; the readers drain what has been counted.
 */
class Tally {

    private val questions = AtomicLong()
    private val commands = ConcurrentHashMap<String, AtomicLong>()
    private val input = AtomicLong()
    private val output = AtomicLong()
    private val micros = AtomicLong()
    private val answerTimes = ConcurrentHashMap<String, AtomicLong>()
    private val languages = ConcurrentHashMap<String, AtomicLong>()
    private val sources = ConcurrentHashMap<String, AtomicLong>()

    /** Books one finished run; [command] is the kind of ask ([Asked.key]), `null` for an agent's wake, which is no question. */
    fun ran(command: String?, inputTokens: Long, outputTokens: Long, usd: Double, answeredMillis: Long?) {
        command?.let { questions.incrementAndGet(); add(commands, it) }
        // Negative token counts are clamped to zero so the counters never go backwards.
        input.addAndGet(inputTokens.coerceAtLeast(0))
        output.addAndGet(outputTokens.coerceAtLeast(0))
        // Dollars are held as whole micro-dollars, so 0.0123 adds 12_300. Zero or negative cost is
        // not booked.
        if (usd > 0) micros.addAndGet((usd * 1_000_000).roundToLong())
        answeredMillis?.let { add(answerTimes, bucket(it)) }
    }

    /** Books how one player's language came to be. */
    fun picked(code: String, source: String) {
        add(languages, code)
        add(sources, source)
    }

    // the cent/thousand counters keep the fraction so every slice lands in exactly one flush
    fun questions(): Int = take(questions, 1L)

    fun inputThousands(): Int = take(input, 1_000L)

    fun outputThousands(): Int = take(output, 1_000L)

    fun cents(): Int = take(micros, 10_000L)

    fun commands(): Map<String, Int> = drain(commands)

    fun answerTimes(): Map<String, Int> = drain(answerTimes)

    fun languages(): Map<String, Int> = drain(languages)

    fun sources(): Map<String, Int> = drain(sources)

    companion object {

        val BUCKETS = listOf("<5s", "5–15s", "15–30s", "30–60s", ">60s")

        // Bounds are lower-inclusive, so exactly 5_000 ms falls in "5–15s" and 60_000 in ">60s".
        fun bucket(millis: Long): String = when {
            millis < 5_000 -> BUCKETS[0]
            millis < 15_000 -> BUCKETS[1]
            millis < 30_000 -> BUCKETS[2]
            millis < 60_000 -> BUCKETS[3]
            else -> BUCKETS[4]
        }

        private fun add(counts: ConcurrentHashMap<String, AtomicLong>, key: String) {
            counts.computeIfAbsent(key) { AtomicLong() }.incrementAndGet()
        }

        /** Drains the whole-unit part into the returned count, keeping the remainder for next time. */
        private fun take(counter: AtomicLong, unit: Long): Int {
            // Only the whole units are subtracted, and only if nothing changed in between, so an
            // increment that lands between get and compareAndSet forces a retry and is never lost.
            while (true) {
                val current = counter.get()
                val whole = current / unit
                // With micros and unit 10_000, 12_300 returns 1 cent and keeps 2_300 for the next
                // flush. The result is capped at Int.MAX_VALUE.
                if (counter.compareAndSet(current, current - whole * unit)) return whole.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
        }

        private fun drain(counts: ConcurrentHashMap<String, AtomicLong>): Map<String, Int> = buildMap {
            for ((key, value) in counts) {
                // getAndSet moves each count into exactly one drain. Keys stay in the map at zero
                // and are left out of the result.
                val taken = value.getAndSet(0)
                if (taken > 0) {
                    put(key, taken.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                }
            }
        }
    }
}
