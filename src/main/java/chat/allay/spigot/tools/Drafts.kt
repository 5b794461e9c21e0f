package chat.allay.spigot.tools

import chat.allay.core.Locales
import chat.allay.core.tools.DraftSide
import chat.allay.spigot.of
import chat.allay.spigot.send
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.Location
import org.bukkit.block.BlockFace
import org.bukkit.block.data.BlockData
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin

/**
 * Block drafts: blocks laid out for one player to see before anything is built, shown to that player alone
 * until cleared. One draft per player.
 */
object Drafts : Listener {
    private lateinit var plugin: Plugin
    private lateinit var locales: Locales
    private val drafts = ConcurrentHashMap<UUID, Map<Location, BlockData>>()

    fun start(plugin: Plugin, locales: Locales) {
        this.plugin = plugin
        this.locales = locales
    }

    /** Takes every draft away. */
    fun stop() {
        drafts.keys.toList().forEach { id -> plugin.server.getPlayer(id)?.let(::clear) ?: drafts.remove(id) }
    }

    /** The side of the compass [player] faces, snapped to north, east, south or west. */
    fun cardinal(player: Player): BlockFace = BlockFace.valueOf(DraftSide.of(player.location.yaw).name)

    /** Takes [player]'s draft away, the real blocks sent back; whether there was one. */
    fun clear(player: Player): Boolean {
        val draft = drafts.remove(player.uniqueId) ?: return false
        draft.keys.filter { it.world == player.world }.forEach { player.sendBlockChange(it, it.block.blockData) }
        return true
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        drafts.remove(event.player.uniqueId)
    }

    @EventHandler
    fun onWorld(event: PlayerChangedWorldEvent) {
        if (drafts.remove(event.player.uniqueId) != null) locales.of(event.player).send(event.player, "summary.build_cleared")
    }
}
