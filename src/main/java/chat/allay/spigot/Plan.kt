package chat.allay.spigot

import chat.allay.core.Config
import chat.allay.core.License
import chat.allay.core.LicenseStatus
import chat.allay.core.Locales
import chat.allay.core.PlayerSettings
import chat.allay.core.UsageBook
import chat.allay.core.tools.Reminders
import chat.allay.spigot.tools.Goals
import com.djrapitops.plan.capability.CapabilityService
import com.djrapitops.plan.extension.DataExtension
import com.djrapitops.plan.extension.ExtensionService
import com.djrapitops.plan.extension.annotation.BooleanProvider
import com.djrapitops.plan.extension.annotation.DoubleProvider
import com.djrapitops.plan.extension.annotation.NumberProvider
import com.djrapitops.plan.extension.annotation.PluginInfo
import com.djrapitops.plan.extension.annotation.StringProvider
import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID

/**
 * An Allay section on Player Analytics' (Plan) pages: each player's questions, tokens, cost and settings, and
 * the server's totals, backend and subscription.
 */
object Plan {
    /** Whether Plan is enabled, and so whether its classes may be touched at all. */
    val available: Boolean get() = Bukkit.getPluginManager().isPluginEnabled("Plan")

    /** What the section is read from; [config] and [status] are read on every call, so a reload shows at once. */
    class Sources(
        val settings: PlayerSettings,
        val goals: Goals,
        val reminders: Reminders,
        val locales: Locales,
        val license: License,
        val config: () -> Config,
        val status: () -> LicenseStatus?,
        val book: UsageBook,
    )

    /** Registers the section; closing the handle unregisters it. A Plan that refuses it is logged, and the handle does nothing. */
    fun register(plugin: JavaPlugin, sources: Sources): AutoCloseable = try {
        PlanHook.register(sources)
    } catch (error: Throwable) {
        plugin.logger.warning("Plan didn't take Allay's numbers: ${error.message}")
        AutoCloseable {}
    }

    /** The only place that reaches Plan's services; loaded once Plan is known to be there. */
    private object PlanHook {
        fun register(sources: Sources): AutoCloseable {
            // Plan names what its API can do; the values of a data extension are all this needs.
            check(CapabilityService.getInstance().hasCapability("DATA_EXTENSION_VALUES")) { "it is too old" }
            val extension = Extension(sources)
            val service = ExtensionService.getInstance()
            service.register(extension)
            return AutoCloseable { runCatching { service.unregister(extension) } }
        }
    }

    /**
     * The values Plan reads: methods with a player's UUID fill the player page, the others the server page.
     * Plan knows each value by its method's name, so no two share one.
     */
    @PluginInfo(name = "Allay", iconName = "feather")
    class Extension(private val sources: Sources) : DataExtension {
        private fun totals(player: UUID) = sources.book.player(player)

        @NumberProvider(text = "Questions", iconName = "question", priority = 100)
        fun questions(player: UUID): Long = totals(player)?.asked ?: 0

        @NumberProvider(text = "Tokens read", iconName = "file-import", priority = 90)
        fun inputTokens(player: UUID): Long = totals(player)?.input_tokens ?: 0

        @NumberProvider(text = "Tokens written", iconName = "file-export", priority = 80)
        fun outputTokens(player: UUID): Long = totals(player)?.output_tokens ?: 0

        @DoubleProvider(text = "Cost (USD)", iconName = "coins", priority = 70)
        fun cost(player: UUID): Double = totals(player)?.cost ?: 0.0

        @DoubleProvider(text = "Average answer (s)", iconName = "clock", priority = 60)
        fun answerSeconds(player: UUID): Double = totals(player)?.averageSeconds ?: 0.0

        @BooleanProvider(text = "Chat mode", iconName = "comments", priority = 50)
        fun chatMode(player: UUID): Boolean = sources.settings.of(player).chat_mode

        @BooleanProvider(text = "Chat mode tips", iconName = "lightbulb", priority = 45)
        fun hints(player: UUID): Boolean = sources.settings.of(player).hints

        @BooleanProvider(text = "Full privacy", iconName = "user-secret", priority = 40)
        fun fullPrivacy(player: UUID): Boolean = sources.settings.of(player).full_privacy

        /** The language of an online player; offline, the one they picked, or "auto" when the game decides. */
        @StringProvider(text = "Language", iconName = "language", priority = 30)
        fun language(player: UUID): String = sources.locales.known(player) ?: sources.locales.choice(player) ?: "auto"

        @NumberProvider(text = "Goals", iconName = "flag-checkered", priority = 20)
        fun goals(player: UUID): Long = sources.goals.snapshot(player).size.toLong()

        @NumberProvider(text = "Questions on this server", iconName = "question", priority = 100)
        fun allQuestions(): Long = sources.book.total().asked

        @NumberProvider(text = "Players who asked", iconName = "users", priority = 95)
        fun askers(): Long = sources.book.players().size.toLong()

        @NumberProvider(text = "Tokens read", iconName = "file-import", priority = 90)
        fun allInputTokens(): Long = sources.book.total().input_tokens

        @NumberProvider(text = "Tokens written", iconName = "file-export", priority = 80)
        fun allOutputTokens(): Long = sources.book.total().output_tokens

        @DoubleProvider(text = "Cost (USD)", iconName = "coins", priority = 70)
        fun allCost(): Double = sources.book.total().cost

        @DoubleProvider(text = "Median answer (s)", iconName = "clock", priority = 60)
        fun medianSeconds(): Double = sources.book.total().medianSeconds ?: 0.0

        @NumberProvider(text = "Players in chat mode", iconName = "comments", priority = 50)
        fun chatModePlayers(): Long = sources.settings.chatModeCount().toLong()

        @NumberProvider(text = "Reminders pending", iconName = "bell", priority = 45)
        fun reminders(): Long = sources.reminders.pending().toLong()

        @StringProvider(text = "Provider mode", iconName = "plug", priority = 40)
        fun mode(): String = sources.config().provider.mode

        /** allay.chat or self-hosted; never the address itself. */
        @StringProvider(text = "Backend", iconName = "server", priority = 35)
        fun backend(): String = Stats.backend(sources.config().server.url)

        @BooleanProvider(text = "Licence key", iconName = "key", priority = 30)
        fun licensed(): Boolean = sources.license.read() != null

        @BooleanProvider(text = "Subscription active", iconName = "credit-card", priority = 25)
        fun active(): Boolean = sources.status()?.active == true

        @StringProvider(text = "Paid until", iconName = "calendar", priority = 20)
        fun paidUntil(): String = sources.status()?.paid_until ?: "-"

        @DoubleProvider(text = "Quota used (%)", iconName = "gauge", priority = 15)
        fun quotaUsed(): Double = sources.status()?.quota?.used_percent ?: 0.0
    }
}
