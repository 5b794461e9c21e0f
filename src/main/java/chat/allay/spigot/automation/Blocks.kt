package chat.allay.spigot.automation

import chat.allay.core.tools.ToolError
import chat.allay.core.tools.int
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import chat.allay.spigot.Claims
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Tag
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.block.Container
import org.bukkit.block.Sign
import org.bukkit.block.data.type.Hopper
import org.bukkit.block.data.type.WallHangingSign
import org.bukkit.block.data.type.WallSign
import org.bukkit.block.sign.Side
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.Player
import org.bukkit.inventory.DoubleChestInventory
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.util.Vector

/**
 * Block-level checks shared by the automation tools.
 */
internal object Blocks {
    /** A block as the handlers name it on the wire, its world included. */
    fun place(block: Block): String = "${block.world.name}:${block.x},${block.y},${block.z}"

    /** The block a handler-facing id names, or null when its world is unknown or the id is malformed. */
    fun at(place: String): Block? {
        // The last colon splits the world from the coordinates, so a world name that contains a
        // colon still resolves. With no colon at all, both halves are the whole string and the
        // lookup fails.
        val world = Bukkit.getWorld(place.substringBeforeLast(':')) ?: return null
        // Unparsable parts are dropped here, so "world:1,2,x" gives two numbers and
        // "world:1,2,3,4" gives four; the size check below rejects both.
        val coords = place.substringAfterLast(':').split(',').mapNotNull { it.toIntOrNull() }
        if (coords.size != 3) return null
        return world.getBlockAt(coords[0], coords[1], coords[2])
    }

    /** The wire id of a player's own inventory. */
    fun inventory(player: Player): String = "inventory:${player.uniqueId}"

    /** Whether the block is a shulker box. */
    fun box(block: Block): Boolean = Tag.SHULKER_BOXES.isTagged(block.type)

    /** Whether the block is the ender chest, the one shared storage that isn't a [Container]. */
    fun ender(block: Block): Boolean = block.type == Material.ENDER_CHEST

    /**
     * The working inventory behind a block, or null when it has none: the
     * player's own ender stash, or the contents of a container.
     */
    fun inventory(player: Player, block: Block): Inventory? =
        if (ender(block)) player.enderChest else (block.state as? Container)?.inventory

    /** A chest, trapped chest, barrel, copper chest or shulker box. */
    fun storage(type: Material): Boolean =
        type == Material.CHEST ||
            type == Material.TRAPPED_CHEST ||
            type == Material.BARREL ||
            Tag.COPPER_CHESTS.isTagged(type) ||
            Tag.SHULKER_BOXES.isTagged(type)

    /** A furnace, blast furnace or smoker. */
    fun furnace(type: Material): Boolean =
        type == Material.FURNACE || type == Material.BLAST_FURNACE || type == Material.SMOKER

    /** Whether a hopper sits under either half, or one beside or above points into it. */
    fun hopperLinked(block: Block): Boolean {
        if (ender(block)) return false // the ender chest is never in a pipe
        return halves(block).any { half ->
            half.getRelative(BlockFace.DOWN).type == Material.HOPPER ||
                (SIDES + BlockFace.UP).any { face ->
                    val side = half.getRelative(face)
                    // A hopper beside or above counts only when its spout points at this half. For
                    // example, one on the EAST side must face WEST.
                    side.type == Material.HOPPER && (side.blockData as? Hopper)?.facing == face.oppositeFace
                }
        }
    }

    /**
     * True when a hopper can move the contents: it sits under the container and
     * pulls out of it. A hopper that only feeds in, or anchors a farm beside the
     * chest, leaves the contents alone and doesn't count.
     */
    fun drained(block: Block): Boolean {
        if (ender(block)) return false
        // A hopper underneath always pulls from the container above it, so its facing is not
        // checked.
        return halves(block).any { half -> half.getRelative(BlockFace.DOWN).type == Material.HOPPER }
    }

    /** A container is open while anyone on the server has its inventory up. */
    fun open(block: Block): Boolean {
        val inventory = (block.state as? Container)?.inventory ?: return false
        return inventory.viewers.isNotEmpty()
    }

    /**
     * The text on the signs attached to the block, both of a double chest's
     * signs when it's one.
     */
    fun signs(block: Block): List<String> = halves(block).flatMap { half ->
        val found = mutableListOf<Block>()
        for (face in SIDES) {
            val next = half.getRelative(face)
            val data = next.blockData
            // Here && binds tighter than ||. A wall sign counts only when it faces away from this
            // half, which means it is mounted on it. A wall hanging sign on any side counts
            // whatever its facing.
            if (data is WallSign && data.facing == face || data is WallHangingSign) found += next
        }
        half.getRelative(BlockFace.UP).takeIf { Tag.STANDING_SIGNS.isTagged(it.type) }?.let(found::add)
        half.getRelative(BlockFace.DOWN).takeIf { Tag.CEILING_HANGING_SIGNS.isTagged(it.type) }?.let(found::add)
        // Both sides of a sign are read and blank lines dropped. A sign with no text yields
        // nothing rather than an empty string.
        found.mapNotNull { sign ->
            (sign.state as? Sign)
                ?.let { s -> Side.entries.flatMap { s.getSide(it).lines.toList() } }
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.joinToString(" ")
                ?.takeIf { it.isNotEmpty() }
        }
    }.distinct()

    /** The items shown in the item frames hung on either half. */
    fun frames(block: Block): List<ItemStack> = halves(block).flatMap { half ->
        half.world.getNearbyEntities(half.boundingBox.expand(0.6))
            .filterIsInstance<ItemFrame>()
            .filter { it.location.block.getRelative(it.attachedFace) == half }
            .mapNotNull { frame -> frame.item.takeIf { !it.type.isAir } }
    }

    /** Both halves of a double chest, or the block alone. */
    fun halves(block: Block): List<Block> {
        val inventory = (block.state as? Container)?.inventory
        if (inventory !is DoubleChestInventory) return listOf(block)
        // Left comes first, so [root] names the left half. If neither side reports a location, the
        // block stands alone.
        return listOfNotNull(inventory.leftSide.location?.block, inventory.rightSide.location?.block)
            .ifEmpty { listOf(block) }
    }

    /** The block to name in an answer: a double chest is told by its first half. */
    fun root(block: Block): Block = halves(block).first()

    private val SIDES = listOf(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)

    /**
     * Whether some point of the block is in sight, not through a wall, from the
     * player's eyes or from a spot [ASIDE] blocks beside them that the eyes reach
     * and where the block at foot level doesn't occlude.
     *
     * [required] false skips the check and counts the block as seen.
     */
    fun sees(player: Player, block: Block, required: Boolean = true): Boolean {
        if (!required) return true
        val eyes = player.eyeLocation
        // Blocks in another world are never seen.
        if (eyes.world != block.world) return false
        val from = eyes.toVector()
        // Each extra viewpoint sits at eye height, 2 blocks out; a diagonal is 1.4 on each axis.
        // It is kept only if the eyes reach it through clear blocks and the block one below it, at
        // the player's feet level, could be stood in.
        val views = listOf(from) +
            STEPS.map { (dx, dz) -> from.clone().add(Vector(dx * ASIDE, 0.0, dz * ASIDE)) }
                .filter { view ->
                    clear(null, block.world, from, view) &&
                        !block.world.getBlockAt(view.blockX, view.blockY - 1, view.blockZ).type.isOccluding()
                }
        // 15 points are tried: the centre, 8 corners and 6 face centres. A single clear line from
        // any viewpoint is enough.
        return views.any { view ->
            SIGHT_POINTS.any { (x, y, z) -> clear(block, block.world, view, block.location.toVector().add(Vector(x, y, z))) }
        }
    }

    /** Whether any of the block's six neighbours is not occluding. */
    fun exposed(block: Block): Boolean = FACES.any { (x, y, z) ->
        !block.getRelative(x, y, z).type.isOccluding()
    }

    /**
     * Whether the line from [from] to [to] meets no occluding block on the way;
     * reaching [target], when given, counts as clear.
     */
    private fun clear(target: Block?, world: World, from: Vector, to: Vector): Boolean {
        val line = to.clone().subtract(from)
        // The line is sampled every 0.1 block; a 5-block line gives 50 steps and 51 points, ends
        // included. The floor of 1 avoids dividing by zero when from equals to.
        val samples = (line.length() / SIGHT_STEP).toInt().coerceAtLeast(1)
        var last: Triple<Int, Int, Int>? = null
        for (step in 0..samples) {
            val at = from.clone().add(line.clone().multiply(step.toDouble() / samples))
            val point = Triple(at.blockX, at.blockY, at.blockZ)
            // Consecutive samples in the same block are checked once.
            if (point == last) continue
            last = point
            // The target is tested before occlusion, so an occluding target, such as a barrel,
            // does not hide itself.
            if (target != null && point.first == target.x && point.second == target.y && point.third == target.z) return true
            if (world.getBlockAt(point.first, point.second, point.third).type.isOccluding()) return false
        }
        return true
    }

    /** How far beside the player the extra viewpoints in [sees] lie. */
    private const val ASIDE = 2.0

    /** Directions of the extra viewpoints in [sees]: the four sides and the four diagonals. */
    private val STEPS: List<Pair<Double, Double>> =
        listOf(1.0 to 0.0, -1.0 to 0.0, 0.0 to 1.0, 0.0 to -1.0, 0.7 to 0.7, 0.7 to -0.7, -0.7 to 0.7, -0.7 to -0.7)

    /** The distance between samples along a sight line in [clear]. */
    private const val SIGHT_STEP = 0.1

    /** The points of a block [sees] aims at: the centre, near each corner, and near each face's centre. */
    private val SIGHT_POINTS: List<Triple<Double, Double, Double>> = buildList {
        add(Triple(0.5, 0.5, 0.5))
        // 0.1 and 0.9 keep the corner points inside the block, so each one floors to the target's
        // own coordinates.
        for (x in listOf(0.1, 0.9)) for (y in listOf(0.1, 0.9)) for (z in listOf(0.1, 0.9)) add(Triple(x, y, z))
        for (f in listOf(0.05, 0.95)) {
            add(Triple(f, 0.5, 0.5))
            add(Triple(0.5, f, 0.5))
            add(Triple(0.5, 0.5, f))
        }
    }

    /** Offsets to the six neighbours of a block. */
    private val FACES = listOf(Triple(1, 0, 0), Triple(-1, 0, 0), Triple(0, 1, 0), Triple(0, -1, 0), Triple(0, 0, 1), Triple(0, 0, -1))

    /**
     * The blocks of the loaded tile entities within [radius] of [origin] that
     * pass [filter], nearest first.
     */
    fun near(origin: Location, radius: Int, filter: (Block) -> Boolean): List<Block> {
        val world = origin.world ?: return emptyList()
        val found = mutableListOf<Block>()
        // shr 4 turns block coordinates into chunk coordinates and floors negatives. With x 10 and
        // radius 20, x runs from -10 to 30, so the chunks are -1 to 1.
        for (cx in ((origin.blockX - radius) shr 4)..((origin.blockX + radius) shr 4)) {
            for (cz in ((origin.blockZ - radius) shr 4)..((origin.blockZ + radius) shr 4)) {
                // Unloaded chunks are skipped, never loaded by this search.
                if (!world.isChunkLoaded(cx, cz)) continue
                for (tile in world.getChunkAt(cx, cz).tileEntities) {
                    // Distance is measured to the tile's corner, not its centre, and compared
                    // squared to avoid a square root.
                    if (tile.location.distanceSquared(origin) <= radius * radius) {
                        val block = tile.block
                        if (filter(block)) found += block
                    }
                }
            }
        }
        return found.sortedBy { it.location.distanceSquared(origin) }
    }

    /**
     * The nearest block passing [filter] that lies farther than [radius] from
     * [origin], looking no farther than [far], or null.
     */
    fun beyond(
        origin: Location,
        radius: Int,
        far: Int = 96,
        filter: (Block) -> Boolean,
    ): Block? = near(origin, maxOf(far, radius), filter)
        .firstOrNull { it.location.distanceSquared(origin) > radius * radius }

    /**
     * The reason a storage block a player named can't be used, or null when it can.
     * [adding] skips the hopper check; otherwise [taking] asks only about a hopper
     * draining it, and without it any linked hopper counts.
     */
    fun unsuitable(player: Player, block: Block, adding: Boolean = false, taking: Boolean = false): Unfit? {
        // The ender chest has no claim or hopper to check, only whether the player's ender inventory is open.
        if (ender(block)) return if (player.enderChest.viewers.isNotEmpty()) Unfit.OPEN else null
        val type = block.type
        // The checks run in this order: type, claim, hoppers, then viewers. The first failure is
        // the one reported.
        if (!storage(type)) return Unfit.TYPE
        val state = block.state as? org.bukkit.block.Container ?: return Unfit.TYPE
        if (!Claims.mayOpen(player, state)) return Unfit.CLAIM
        // [adding] short-circuits, so neither hopper test runs when adding.
        if (!adding && if (taking) drained(block) else hopperLinked(block)) return Unfit.HOPPER
        return if (open(block)) Unfit.OPEN else null
    }

    /** Why a block a player named can't be used right now. */
    enum class Unfit(val model: String) {
        TYPE("not the kind of block asked for"),
        CLAIM("the player can't open it (someone's claim, or an unopened structure chest)"),
        HOPPER("a hopper feeds it or pulls from it (a farm or a sorter)"),
        OPEN("someone has it open"),

        // Where the block stands relative to the player, see [unusable].
        FAR("too far from the player"),
        SIGHT("a wall stands between it and the player's eyes"),

        BUSY("it's working on something else");

        /**
         * For example, SIGHT gives "automation.unfit.sight".
         */
        val key: String
            get() = "automation.unfit.${name.lowercase()}"
    }

    /**
     * Why a block can't be used from where the player is: claim, distance
     * beyond [radius], line of sight (when [sight]), or someone having it
     * open; null while it still can.
     */
    fun unusable(player: Player, block: Block, radius: Int, sight: Boolean): Unfit? {
        // The claim is checked before the world, so another world's block the player may not open
        // reports CLAIM, not FAR.
        if (!Claims.mayOpen(player, block.state)) return Unfit.CLAIM
        // Bukkit's distance throws across worlds, so this must come before the measurement below.
        if (block.world != player.world) return Unfit.FAR
        // Distance runs from the block's centre to the eyes and is compared unsquared against
        // [radius].
        return if (block.location.add(0.5, 0.5, 0.5).distance(player.eyeLocation) > radius) {
            Unfit.FAR
        } else {
            if (!sees(player, block, sight)) return Unfit.SIGHT
            if (open(block)) Unfit.OPEN else null
        }
    }

    /**
     * The blocks named on the wire: a json array of objects with x, y and z, or
     * of the word [ENDER_CHEST] for the nearest ender chest within [limit] of
     * the player. Entries of any other kind are skipped.
     *
     * @throws ToolError on a coordinate missing, a block farther than [limit],
     * or no ender chest within [limit]
     */
    fun list(player: Player, value: Any?, limit: Int): List<Block> = (value as? JsonArray)
        ?.mapNotNull { element ->
            val marker = element as? JsonPrimitive
            // Only a string primitive equal to [ENDER_CHEST] matches. Objects and null give no
            // content here.
            if (marker?.contentOrNull == ENDER_CHEST) {
                // An ender chest only counts if it lies within [limit] of the player's feet,
                // nearest first.
                near(player.location, limit) { ender(it) }.firstOrNull()
                    ?: throw ToolError("no ender chest within $limit blocks of the player: ask them to stand by one, then wait")
            } else {
                // Numbers, other strings and nested arrays are skipped.
                val target = element as? JsonObject ?: return@mapNotNull null
                val x = target.int("x") ?: throw ToolError("each block needs x, y, and z")
                val y = target.int("y") ?: throw ToolError("each block needs x, y, and z")
                val z = target.int("z") ?: throw ToolError("each block needs x, y, and z")
                // Distance is measured from the block's centre to the player's feet, not the eyes
                // as in [unusable]. Any throw aborts the whole list.
                if (Location(player.world, x + 0.5, y + 0.5, z + 0.5).distance(player.location) > limit) {
                    throw ToolError("the block at $x $y $z is farther than $limit blocks from the player")
                }
                player.world.getBlockAt(x, y, z)
            }
        }
        ?: emptyList()

    /** The marker that names an ender chest in [list]. */
    const val ENDER_CHEST = "ender_chest"
}
