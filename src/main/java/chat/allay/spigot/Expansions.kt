package chat.allay.spigot

import chat.allay.core.ExpansionServices
import chat.allay.expansion.AllayExpansion
import chat.allay.expansion.AllayExpansions
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.server.PluginDisableEvent
import org.bukkit.event.server.PluginEnableEvent
import org.bukkit.plugin.Plugin
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * Registers the expansions other plugins ship, and unregisters them when their plugin is disabled.
 */
class Expansions(
    private val self: Plugin,
    private val log: Logger,
) : Listener {

    /**
     * The expansion ids each plugin registered, by its name, so that turning it off takes its
     * expansions back with it.
     */
    private val found = ConcurrentHashMap<String, List<String>>()

    /** Scans every other plugin that is already enabled. */
    fun scanAll() = self.server.pluginManager.plugins
        .filter { it.isEnabled && it != self }
        .forEach(::scan)

    @EventHandler
    fun enabled(event: PluginEnableEvent) {
        if (event.plugin != self) scan(event.plugin)
    }

    @EventHandler
    fun disabled(event: PluginDisableEvent) {
        // A plugin that was never scanned has no entry and unregisters nothing.
        found.remove(event.plugin.name)?.forEach(AllayExpansions::unregister)
    }

    private fun scan(plugin: Plugin) {
        // A plugin seen by both scanAll and its enable event is only scanned once.
        if (found.containsKey(plugin.name)) return
        // Both lookups keep only classes defined by this loader. Expansions visible through a
        // parent loader are therefore not tied to this plugin.
        val loader = plugin.javaClass.classLoader
        val ids = mutableListOf<String>()

        // A failure here, including a null loader, gives no expansions but still lets the
        // ServiceLoader lookup run.
        val services = try {
            ExpansionServices.find(loader!!) { it.classLoader == loader }
        } catch (error: Throwable) {
            log.warning("❌ Couldn't read ${plugin.name}'s expansions: ${error.message ?: error.javaClass.simpleName}")
            emptyList()
        }
        services.forEach { service ->
            service.expansion
                .mapCatching { expansion -> expansion.register(); expansion }
                // Only an expansion that actually started is remembered, and so turned off with its plugin.
                .onSuccess { ids.add(it.id()) }
                .onFailure { error ->
                    // A failing expansion is logged and skipped, so it does not stop the others.
                    log.warning(
                        "❌ Couldn't start ${plugin.name}'s expansion ${service.name}: " +
                            "${error.message ?: error.javaClass.simpleName}",
                    )
                }
        }

        // Expansions offered as AllayExpansion services by the plugin's own class loader.
        ServiceLoader.load(AllayExpansion::class.java, loader).stream()
            .filter { it.type().classLoader == loader }
            .forEach { provider ->
                runCatching {
                    // Registered before its id is recorded, so an expansion that throws while
                    // registering is never unregistered later.
                    provider.get().also { AllayExpansions.register(it) }
                }
                    .onSuccess { ids.add(it.id()) }
                    .onFailure { error ->
                        // A failing expansion is logged and skipped, so it does not stop the others.
                        log.warning(
                            "❌ Couldn't start ${plugin.name}'s expansion ${provider.type().name}: " +
                                "${error.message ?: error.javaClass.simpleName}",
                        )
                    }
            }

        // Stored even when empty, so the plugin counts as scanned until it is disabled.
        found[plugin.name] = ids
    }
}
