package chat.allay.spigot.automation

import chat.allay.core.building.Blueprint
import chat.allay.core.building.Construction
import chat.allay.core.building.Placement
import java.net.URI
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.block.Skull
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Entity
import org.bukkit.entity.GlowItemFrame
import org.bukkit.entity.Hanging
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.Painting
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.entity.EntityPlaceEvent
import org.bukkit.event.hanging.HangingPlaceEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

/**
 * Blueprint entities: item frames, glow item frames and paintings hang on the
 * block's face, armor stands stand at the spot. Placement fires the server's
 * place events so protections can veto it; a vetoed entity is removed again.
 */
object Decorations {

    enum class Result {
        /** The entity was placed. */
        PLACED,

        /** An entity of this kind is already there. */
        THERE,

        /** Not placed: unsupported kind, no fitting face, or vetoed. */
        REFUSED,
    }

    fun place(
        player: Player,
        block: Block,
        entity: Blueprint.Entity,
        blueprint: Blueprint,
        placement: Placement,
    ): Result {
        // A kind not listed below is refused before any lookup or spawn.
        val world = block.world
        val clazz: Class<out Entity> = when (entity.id) {
            "item_frame" -> ItemFrame::class.java
            "glow_item_frame" -> GlowItemFrame::class.java
            "painting" -> Painting::class.java
            "armor_stand" -> ArmorStand::class.java
            else -> return Result.REFUSED
        }
        val center = block.location.add(0.5, 0.5, 0.5)
        // Any entity of the same type key within 0.6 of the block centre counts as already placed,
        // so running a plan twice does not stack duplicates.
        if (world.getNearbyEntities(center, 0.6, 0.6, 0.6).any { it.type.key.key == entity.id }) return Result.THERE

        // Spawning throws IllegalArgumentException when the entity has no legal attachment; that
        // is caught below and reported as REFUSED.
        val spawned: Entity = try {
            if (clazz == ArmorStand::class.java) {
                // Armor stands stand on the block's floor centre: x and z are offset by 0.5, y is
                // not.
                world.spawn(
                    Location(
                        world,
                        block.x + 0.5,
                        block.y.toDouble(),
                        block.z + 0.5,
                        yaw(entity.yaw, blueprint, placement),
                        0f,
                    ),
                    ArmorStand::class.java,
                )
            } else {
                val face = face(entity.facing, blueprint, placement) ?: return Result.REFUSED
                // The callback runs before the entity joins the world, so facing and art are set
                // before the server validates where it hangs.
                world.spawn(block.location, clazz) { hanging ->
                    (hanging as Hanging).setFacingDirection(face, true)
                    if (hanging is Painting) {
                        entity.variant?.let { name ->
                            Registry.ART.get(NamespacedKey.minecraft(name))?.let { hanging.setArt(it, true) }
                        }
                    }
                }
            }
        } catch (_: IllegalArgumentException) {
            // No legal attachment at that spot.
            return Result.REFUSED
        }

        // Tell the world the entity was placed, so claims and protections weigh in.
        val material = Material.matchMaterial(entity.id) ?: Material.ITEM_FRAME
        val event: Event = if (spawned is Hanging) {
            // The attached block is the one the entity hangs against, which is the cell beside the
            // spot.
            HangingPlaceEvent(spawned, player, block.getRelative(spawned.attachedFace), spawned.facing, EquipmentSlot.HAND, ItemStack(material))
        } else {
            // A stand is reported as placed on top of the block below it.
            EntityPlaceEvent(spawned, player, block.getRelative(BlockFace.DOWN), BlockFace.UP, EquipmentSlot.HAND)
        }
        Bukkit.getPluginManager().callEvent(event)
        // Both event types are Cancellable, so this cast holds for either branch.
        if ((event as Cancellable).isCancelled) {
            // Remove the vetoed entity so the veto leaves nothing behind.
            spawned.remove()
            return Result.REFUSED
        }
        return Result.PLACED
    }

    /**
     * Give a laid head its skin. The profile's UUID is derived from the address,
     * so the same texture is the same identity everywhere. Any failure leaves
     * the skull as it was.
     */
    fun skin(block: Block, url: String) {
        val head = block.state as? Skull ?: return
        runCatching {
            // A name-based UUID is derived from the URL's UTF-8 bytes, so equal URLs always give
            // an equal UUID.
            val uuid = UUID.nameUUIDFromBytes(url.toByteArray())
            val profile = Bukkit.createPlayerProfile(uuid, "Allay")
            val textures = profile.textures
            textures.skin = URI(url).toURL()
            profile.textures = textures
            head.setOwnerProfile(profile)
            // Neither forced nor applying physics, so neighbouring blocks are not updated.
            head.update(false, false)
        }
    }

    /** A hanging entity's face along the cell's outward normal, rotated with the plan. */
    private fun face(facing: Int, blueprint: Blueprint, placement: Placement): BlockFace? = when (facing) {
        // Up and down are never rotated, because the plan only turns in the horizontal plane.
        0 -> BlockFace.DOWN
        1 -> BlockFace.UP
        else -> {
            // An unknown facing code yields null, which place() reports as REFUSED.
            val (rotatedX, rotatedZ) = Construction.step(facing) ?: return null
            val (worldX, worldZ) = placement.direction(blueprint, rotatedX, rotatedZ)
            // Only a horizontal face with exactly this unit step matches; otherwise the result is
            // null.
            BlockFace.entries.firstOrNull { it.modX == worldX && it.modZ == worldZ && it.modY == 0 }
        }
    }

    /** A stand's yaw, rotated with the plan. */
    private fun yaw(yaw: Float, blueprint: Blueprint, placement: Placement): Float {
        // With yaw 0 facing +z, forward is (-sin, cos): yaw 90 gives (-1, 0).
        val radians = Math.toRadians(yaw.toDouble())
        val forwardX = -sin(radians)
        val forwardZ = cos(radians)
        // These two images of the plan's x and z axes form the rotation that is applied to the
        // forward vector.
        val (xX, xZ) = placement.direction(blueprint, 1, 0)
        val (zX, zZ) = placement.direction(blueprint, 0, 1)
        val rotatedX = forwardX * xX + forwardZ * zX
        val rotatedZ = forwardX * xZ + forwardZ * zZ
        // This inverts the forward formula. If x maps to (0,1) and z to (-1,0), yaw 0 gives
        // rotated (-1,0) and returns 90.
        return Math.toDegrees(atan2(-rotatedX, rotatedZ)).toFloat()
    }
}
