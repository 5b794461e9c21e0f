package chat.allay.spigot.tools

import chat.allay.core.Locales
import chat.allay.core.building.Blueprint
import chat.allay.core.building.Blueprints
import chat.allay.core.building.Families
import chat.allay.core.building.Materials
import chat.allay.core.building.Placement
import chat.allay.core.building.Renames
import chat.allay.core.building.Shell
import chat.allay.core.building.Showing
import chat.allay.core.tools.DraftSide
import chat.allay.spigot.of
import chat.allay.spigot.send
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

import org.bukkit.Chunk
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.block.BlockFace
import org.bukkit.block.data.BlockData
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

/**
 * A catalog build shown to one player where it would stand, in blocks only that player sees: its outer blocks,
 * sent chunk by chunk and again when the server sends the chunk over them. One preview per player.
 */
object Previews : Listener {
    /** The build [blueprint] of [source], called [title], shown to [owner] in [world] at [placement]. */
    class Preview(
        val owner: UUID,
        val source: Blueprints.Source,
        val title: String,
        val blueprint: Blueprint,
        val world: World,
        placement: Placement,
    ) {
        @Volatile var placement: Placement = placement

        /** The palette as it will be built, with the game's names for renamed blocks, after the [swaps]. */
        @Volatile var states: List<String> = blueprint.palette.map { state ->
            Renames.fix(state, { Material.matchMaterial(it)?.isBlock == true }, blueprint.dataVersion) ?: state
        }

        /** The blocks swapped, from → to, in order. */
        val swaps = LinkedHashMap<String, String>()

        /** The outer cells shown, by chunk, and the placement they were laid out at. */
        internal var chunks: Map<Long, IntArray> = emptyMap()
        internal var laid: Placement = placement
        internal var data: Array<BlockData?> = emptyArray()
        internal val schedule = Showing.Schedule()
    }

    /** Chunks from the player within which their preview is sent. */
    private const val REACH = 8

    /** Ticks between two looks at what is due. */
    private const val PERIOD = 5L

    /** Where catalog builds are loaded. */
    lateinit var blueprints: Blueprints
        private set

    private lateinit var plugin: Plugin
    private lateinit var locales: Locales
    private val shown = ConcurrentHashMap<UUID, Preview>()
    private var task: BukkitTask? = null
    private var now = 0L

    /** Starts sending previews. */
    fun start(plugin: Plugin, locales: Locales, blueprints: Blueprints) {
        this.plugin = plugin
        this.locales = locales
        this.blueprints = blueprints
        task = plugin.server.scheduler.runTaskTimer(plugin, Runnable { tick() }, PERIOD, PERIOD)
    }

    /** Stops and takes every preview away. */
    fun stop() {
        task?.cancel()
        task = null
        shown.keys.toList().forEach { id -> plugin.server.getPlayer(id)?.let(::clear) ?: shown.remove(id) }
    }

    /** [player]'s preview, or null. */
    fun of(player: Player): Preview? = shown[player.uniqueId]

    /** Shows [preview] to [player], in place of the one before. */
    fun show(player: Player, preview: Preview) {
        clear(player)
        shown[player.uniqueId] = preview
        lay(preview)
    }

    /** Takes [player]'s preview away, the real blocks sent back; whether there was one. */
    fun clear(player: Player): Boolean {
        val preview = shown.remove(player.uniqueId) ?: return false
        unsend(player, preview)
        return true
    }

    /** Draws [preview] again after its placement or blocks changed. */
    fun changed(preview: Preview) {
        val player = plugin.server.getPlayer(preview.owner)
        if (player != null) unsend(player, preview)
        lay(preview)
    }

    /** Why [block] can't be built with, or null when it can. */
    fun refusal(block: String): String? {
        val material = Material.matchMaterial(block) ?: return "no block called $block"
        return when {
            !material.isBlock -> "$block is not a block"
            material.isAir || Blueprint.block(block) in Blueprint.TECHNICAL -> "$block can't be built"
            else -> null
        }
    }

    /** Swaps the [from] family for [to] in [preview] and draws it; the blocks of the family with no counterpart. */
    fun swap(preview: Preview, from: String, to: String): List<String> {
        val (states, missing) = Families.apply(preview.states, from, to) { Material.matchMaterial(it)?.isBlock == true }
        preview.states = states
        preview.swaps[from] = to
        changed(preview)
        return missing.toList()
    }

    /** Whether [blueprint] at [placement] stays within [world]'s height. */
    fun fits(world: World, blueprint: Blueprint, placement: Placement): Boolean {
        val (low, high) = placement.bounds(blueprint)
        return low.second >= world.minHeight && high.second < world.maxHeight
    }

    /** The side of the compass [cardinal] faces. */
    fun side(cardinal: BlockFace): DraftSide = DraftSide.valueOf(cardinal.name)

    /** The items the blocks already standing where [preview] has the same blocks would take. */
    fun covered(preview: Preview): Map<String, Int> {
        val blueprint = preview.blueprint
        val cells = IntArray(preview.states.size)
        for (y in 0 until blueprint.height) for (z in 0 until blueprint.length) for (x in 0 until blueprint.width) {
            val index = blueprint.at(x, y, z)
            if (blueprint.empty[index]) continue
            val (wx, wy, wz) = preview.placement.world(blueprint, x, y, z)
            if (wy < preview.world.minHeight || wy >= preview.world.maxHeight) continue
            val there = preview.world.getBlockAt(wx, wy, wz).type.key.toString()
            if (there == Blueprint.block(preview.states[index])) cells[index]++
        }
        return Materials.estimate(cells, preview.states).items
    }

    /** Chunks the server sends a player: the preview's blocks in it are sent again over them. */
    fun chunkSent(player: Player, chunk: Chunk) {
        val preview = shown[player.uniqueId] ?: return
        if (chunk.world == preview.world) preview.schedule.touch(Showing.chunk(chunk.x, chunk.z))
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        shown.remove(event.player.uniqueId)
    }

    @EventHandler
    fun onWorld(event: PlayerChangedWorldEvent) {
        if (shown.remove(event.player.uniqueId) != null) locales.of(event.player).send(event.player, "summary.build_cleared")
    }

    /** Works out what [preview] shows where; the timer sends it. */
    private fun lay(preview: Preview) {
        val blueprint = preview.blueprint
        preview.data = Array(preview.states.size) { i ->
            if (blueprint.empty[i]) null
            else runCatching { plugin.server.createBlockData(preview.states[i]) }.getOrNull()
        }
        val opaque = BooleanArray(preview.states.size) { preview.data[it]?.material?.isOccluding == true }
        val outer = Shell.of(blueprint, opaque).toHashSet()
        preview.laid = preview.placement
        preview.chunks = Showing.chunks(blueprint, preview.laid)
            .mapValues { (_, cells) -> cells.filter { it in outer }.toIntArray() }
        preview.schedule.forgetAll()
    }

    /** Sends each preview's chunks that are due and near its owner. */
    private fun tick() {
        now += PERIOD
        for ((id, preview) in shown) {
            val player = plugin.server.getPlayer(id) ?: continue
            if (player.world != preview.world) continue
            val at = player.location
            for ((chunk, cells) in preview.chunks) {
                if (abs(Showing.chunkX(chunk) - (at.blockX shr 4)) > REACH || abs(Showing.chunkZ(chunk) - (at.blockZ shr 4)) > REACH) continue
                if (!preview.schedule.due(chunk, now)) continue
                send(player, preview, cells)
                preview.schedule.sent(chunk, now)
            }
        }
    }

    /** Shows [cells] of [preview] to [player]. */
    private fun send(player: Player, preview: Preview, cells: IntArray) {
        val blueprint = preview.blueprint
        for (packed in cells) {
            val (x, y, z) = Triple(Shell.x(packed), Shell.y(packed), Shell.z(packed))
            val data = preview.data.getOrNull(blueprint.at(x, y, z)) ?: continue
            val (wx, wy, wz) = preview.laid.world(blueprint, x, y, z)
            player.sendBlockChange(Location(preview.world, wx.toDouble(), wy.toDouble(), wz.toDouble()), data)
        }
    }

    /** Sends [player] the real blocks where [preview] showed its own. */
    private fun unsend(player: Player, preview: Preview) {
        if (player.world != preview.world) return
        val blueprint = preview.blueprint
        for (chunk in preview.schedule.chunks) for (packed in preview.chunks[chunk] ?: continue) {
            val (wx, wy, wz) = preview.laid.world(blueprint, Shell.x(packed), Shell.y(packed), Shell.z(packed))
            val block = preview.world.getBlockAt(wx, wy, wz)
            player.sendBlockChange(block.location, block.blockData)
        }
    }
}
