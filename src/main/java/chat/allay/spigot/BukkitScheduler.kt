/*
 * Maps the core Scheduler onto Bukkit's scheduler, with every task owned by this plugin. Delays
 * and periods are in server ticks. later and every return handles that cancel their task when
 * closed. call hands a block to the main thread and blocks the caller for its result.
 */
package chat.allay.spigot

import chat.allay.core.Scheduler
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.bukkit.plugin.java.JavaPlugin

internal class BukkitScheduler(private val plugin: JavaPlugin) : Scheduler {

    override fun main(block: () -> Unit) {
        // While the plugin is disabled, the block is dropped rather than scheduled.
        if (plugin.isEnabled) plugin.server.scheduler.runTask(plugin, Runnable(block))
    }

    override fun later(ticks: Long, block: () -> Unit): AutoCloseable {
        val task = plugin.server.scheduler.runTaskLater(plugin, Runnable(block), ticks)
        return AutoCloseable { task.cancel() }
    }

    /**
     * When async is true, the block runs off the main thread.
     */
    override fun every(delay: Long, period: Long, async: Boolean, block: () -> Unit): AutoCloseable {
        val scheduler = plugin.server.scheduler
        val task =
            if (async) scheduler.runTaskTimerAsynchronously(plugin, Runnable(block), delay, period)
            else scheduler.runTaskTimer(plugin, Runnable(block), delay, period)
        return AutoCloseable { task.cancel() }
    }

    /**
     * Calling this from the main thread stalls, because the task cannot run until that thread is
     * free. get throws a TimeoutException after the given seconds, or an ExecutionException if
     * block fails.
     */
    override fun <T> call(seconds: Long, block: () -> T): T =
        plugin.server.scheduler.callSyncMethod(plugin, Callable(block))
            .get(seconds, TimeUnit.SECONDS)

    override val onMain: Boolean get() = plugin.server.isPrimaryThread
}
