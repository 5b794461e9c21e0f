package chat.allay.spigot.paper

import io.papermc.paper.event.packet.PlayerChunkLoadEvent
import org.bukkit.Chunk
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener

/** Paper's chunk packets. */
object PaperChunks {
    /** Hands on each chunk the server sends a player, so blocks only that player sees can be sent again over it. */
    fun sent(handler: (Player, Chunk) -> Unit): Listener = Sent(handler)

    class Sent(private val handler: (Player, Chunk) -> Unit) : Listener {
        // MONITOR runs last: the chunk is on its way, so whatever is sent now lands on top of it.
        @EventHandler(priority = EventPriority.MONITOR)
        fun sent(event: PlayerChunkLoadEvent) = handler(event.player, event.chunk)
    }
}
