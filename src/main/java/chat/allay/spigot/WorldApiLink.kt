package chat.allay.spigot

import chat.allay.core.UsageBook
import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID

/**
 * Turns Allay's [UsageBook] into WorldAPI numbers.
 *
 * [UsageExpansion] owns the WorldAPI-only class names, so a missing or too old
 * WorldAPI shows up as a linkage error caught in [connect].
 */
class WorldApiLink(private val plugin: JavaPlugin, val book: UsageBook) {

    /** True while the expansion is registered. */
    @Volatile
    var connected = false
        private set

    /** No-op without WorldAPI; otherwise registers the expansion. */
    fun connect() {
        val found = plugin.server.pluginManager.getPlugin(WORLD_API)
        if (found == null || !found.isEnabled) return
        try {
            // A missing WorldAPI class shows up here as NoClassDefFoundError. That is a subclass
            // of LinkageError, so its catch must stay ahead of the wider one.
            UsageExpansion.register(this)
            connected = true
            plugin.logger.info("WorldAPI found: questions, tokens, and answer times at /extensions/allay")
        } catch (missing: NoClassDefFoundError) {
            plugin.logger.warning("WorldAPI is too old for Allay's numbers: it needs 4.5.0 or newer")
        } catch (failed: LinkageError) {
            // A LinkageError such as ExceptionInInitializerError often carries the real reason in
            // its cause, so that message is preferred.
            val reason = failed.cause?.message ?: failed.message
            plugin.logger.warning("WorldAPI didn't take Allay's numbers: $reason")
        } catch (failed: Exception) {
            plugin.logger.warning("WorldAPI didn't take Allay's numbers: ${failed.message}")
        }
    }

    /** Unregisters the expansion, ignoring any failure. */
    fun disconnect() {
        if (!connected) return
        // Cleared before unregistering, so a failed unregister still leaves the link marked
        // disconnected and a repeat call returns at once.
        connected = false
        runCatching { UsageExpansion.unregister() }
    }

    /** One player's numbers, with their UUID and name. */
    fun card(id: UUID, totals: UsageBook.Totals, cost: Boolean): Map<String, Any?> = buildMap {
        put("uuid", id.toString())
        put("name", name(id))
        putAll(numbers(totals, cost))
    }

    /**
     * The usage numbers of [totals], with the questions per command under `byCommand`.
     *
     * The cost is included only when [cost] is set.
     */
    fun numbers(totals: UsageBook.Totals, cost: Boolean): Map<String, Any?> = buildMap {
        put("questions", totals.asked)
        // Every command in COMMANDS is present, with 0 when never asked. For example, three uses
        // of "ask" alone give {ask=3, askall=0, askx=0}.
        put("byCommand", COMMANDS.associateWith { totals.questions[it] ?: 0L })
        put("inputTokens", totals.input_tokens)
        put("outputTokens", totals.output_tokens)
        // Without cost the key is left out entirely rather than set to null.
        if (cost) put("cost", totals.cost)
        put("answers", totals.answers)
        put("averageSeconds", totals.averageSeconds)
        put("medianSeconds", totals.medianSeconds)
    }

    /** The player's last known name, or null when it can't be looked up. */
    fun name(id: UUID): String? = runCatching { Bukkit.getOfflinePlayer(id).name }.getOrNull()

    companion object {
        /** WorldAPI's entry in the server's plugin list. */
        const val WORLD_API = "WorldAPI"
        /** The mount under `/extensions`: `/extensions/allay`. */
        const val NAMESPACE = "allay"
        /** The question commands counted under `byCommand`. */
        val COMMANDS = listOf("ask", "askall", "askx")
    }
}
