package chat.allay.spigot

import chat.allay.core.Config
import chat.allay.core.Tally
import org.bstats.bukkit.Metrics
import org.bstats.charts.AdvancedPie
import org.bstats.charts.SimplePie
import org.bstats.charts.SingleLineChart
import org.bukkit.plugin.java.JavaPlugin
import java.net.URI
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plugin telemetry over bStats. Endpoints are reported only as anonymous buckets, and
 * every reader failure degrades to a fallback value rather than breaking the rest.
 */
object Stats {

    /** The project's bStats plugin id. */
    const val BSTATS_ID = 35231

    /**
     * Starts bStats unless `metrics` is turned off; closing the returned handle shuts it down.
     * [config] is read again at each collection.
     */
    fun start(plugin: JavaPlugin, config: () -> Config, tally: Tally): AutoCloseable? {
        // Shared by every chart, so the whole plugin logs at most one reader failure, not one per
        // chart.
        val warned = AtomicBoolean()
        return try {
            if (!config().metrics) return null
            val metrics = Metrics(plugin, BSTATS_ID)
            metrics.startPies(plugin, warned, "player_languages") { tally.languages() }
            metrics.startPies(plugin, warned, "language_source") { tally.sources() }
            metrics.startPie(plugin, warned, "provider_mode") { config().provider.mode }
            metrics.startPie(plugin, warned, "byok_provider") {
                val p = config().provider
                // Yields null when byok is off, the same value a failing reader falls back to.
                if (p.byok) provider(p.baseUrl) else null
            }
            metrics.startPie(plugin, warned, "backend") { backend(config().server.url) }
            metrics.startLine(plugin, warned, "questions") { tally.questions() }
            metrics.startPies(plugin, warned, "questions_by_command") { tally.commands() }
            metrics.startLine(plugin, warned, "input_tokens") { tally.inputThousands() }
            metrics.startLine(plugin, warned, "output_tokens") { tally.outputThousands() }
            metrics.startLine(plugin, warned, "cost_cents") { tally.cents() }
            metrics.startPies(plugin, warned, "answer_time") { tally.answerTimes() }
            // Closing never throws, even if shutdown does.
            AutoCloseable { runCatching { metrics.shutdown() } }
        } catch (error: Throwable) {
            // Telemetry must never stop the plugin from enabling.
            plugin.logger.warning("bStats didn't start: ${error.javaClass.simpleName}")
            null
        }
    }

    /** Anonymous bucket for an OpenAI-compatible endpoint: never the host itself. */
    fun provider(baseUrl: String): String {
        val host = host(baseUrl) ?: return "other"
        return when {
            // The leading dot keeps a look-alike such as "notopenrouter.ai" out of the bucket.
            host == "openrouter.ai" || host.endsWith(".openrouter.ai") -> "openrouter"
            host == "openai.com" || host.endsWith(".openai.com") -> "openai"
            else -> "other"
        }
    }

    /** allay.chat vs anywhere else -- the bucket never carries the host itself. */
    fun backend(url: String): String {
        val host = host(url)
        // A missing or unparsable URL counts as self-hosted.
        return if (host != null && (host == "allay.chat" || host.endsWith(".allay.chat"))) {
            "allay.chat"
        } else {
            "self-hosted"
        }
    }

    private fun host(url: String): String? =
        runCatching { URI(url.trim()).host?.lowercase()?.removeSuffix(".") }.getOrNull()

    // One bad reader costs only its own chart: a throw yields the fallback, and only the
    // first failure is logged.
    private fun <T> soft(warned: AtomicBoolean, plugin: JavaPlugin, fallback: T, read: () -> T) =
        Callable {
            try {
                read()
            } catch (error: Throwable) {
                // compareAndSet keeps the single warning even when charts are collected on
                // different threads.
                if (warned.compareAndSet(false, true)) {
                    plugin.logger.warning("bStats: couldn't count something (${error.javaClass.simpleName}); the rest goes on")
                }
                // The fallback matches the chart kind: null for a simple pie, an empty map for an
                // advanced pie, 0 for a line.
                fallback
            }
        }

    private fun Metrics.startPie(plugin: JavaPlugin, warned: AtomicBoolean, id: String, read: () -> String?) =
        addCustomChart(SimplePie(id, soft(warned, plugin, null, read)))

    private fun Metrics.startPies(plugin: JavaPlugin, warned: AtomicBoolean, id: String, read: () -> Map<String, Int>) =
        addCustomChart(AdvancedPie(id, soft(warned, plugin, emptyMap(), read)))

    private fun Metrics.startLine(plugin: JavaPlugin, warned: AtomicBoolean, id: String, read: () -> Int) =
        addCustomChart(SingleLineChart(id, soft(warned, plugin, 0, read)))
}
