package chat.allay.spigot.paper

import io.papermc.paper.event.player.AsyncChatEvent
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import java.util.UUID

/** Paper's Adventure chat events. */
object PaperChat {
    /** Renders each broadcast line as legacy section text and lists the UUIDs of the players who saw it. */
    fun lines(heard: (speaker: Player, text: String, viewers: List<UUID>) -> Unit): Listener = Lines(heard)

    class Lines(private val heard: (Player, String, List<UUID>) -> Unit) : Listener {
        // MONITOR sees the final message and viewers after other listeners, and cancelled chat is
        // skipped.
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        fun sent(event: AsyncChatEvent) {
            // The event is async, so heard must not assume it runs on the server thread.
            heard(
                event.player,
                LegacyComponentSerializer.legacySection().serialize(event.message()),
                event.viewers().filterIsInstance<Player>().map { it.uniqueId },
            )
        }
    }
}
