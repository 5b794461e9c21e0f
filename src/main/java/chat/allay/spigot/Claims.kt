package chat.allay.spigot

import chat.allay.core.tools.SpawnProtection
import me.ryanhamshire.GriefPrevention.ClaimPermission
import me.ryanhamshire.GriefPrevention.GriefPrevention
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.block.BlockState
import org.bukkit.entity.Player
import org.bukkit.loot.Lootable
import org.bukkit.plugin.java.JavaPlugin
import java.util.logging.Level

/**
 * Claim and spawn protection checks, backed by GriefPrevention when it is installed.
 */
object Claims {

    /** Whether GriefPrevention is installed, and so whether its claim state may be read at all. */
    val available: Boolean get() = Bukkit.getPluginManager().isPluginEnabled("GriefPrevention")

    /**
     * May [player] open [state].
     *
     * A container that still has a loot table to fill it is always refused; anything else is up to
     * GriefPrevention's inventory permission.
     */
    fun mayOpen(player: Player, state: BlockState): Boolean {
        // Checked before asking GriefPrevention, so a loot container is refused even when
        // GriefPrevention is not installed.
        if ((state as? Lootable)?.lootTable != null) return false
        return ask { GriefPreventionHook.allows(player, state.location, build = false) }
    }

    /**
     * May [player] build at [location].
     *
     * Vanilla spawn protection is checked first, since GriefPrevention does not know about it.
     */
    fun mayBuild(player: Player, location: Location): Boolean {
        if (spawnProtected(player, location)) return false
        return ask { GriefPreventionHook.allows(player, location, build = true) }
    }

    /**
     * Is vanilla's spawn protection keeping [player] away from [location]?
     *
     * Spawn protection only applies in the server's first world.
     */
    private fun spawnProtected(player: Player, location: Location): Boolean {
        val world = location.world ?: return false
        // Players in any other world, and operators, are never held back by spawn protection.
        if (world != Bukkit.getWorlds().firstOrNull() || player.isOp) return false
        val radius = Bukkit.getSpawnRadius()
        // A radius of zero or less turns spawn protection off.
        if (radius <= 0) return false
        val spawn = world.spawnLocation
        // Offsets are whole blocks from the world spawn in x and z. For example, a block at x 110,
        // z 95 with spawn at 100, 100 gives 10 and -5.
        return SpawnProtection.covers(
            Bukkit.getOperators().isNotEmpty(),
            player.isOp,
            radius,
            location.blockX - spawn.blockX,
            location.blockZ - spawn.blockZ,
        )
    }

    /** Does any GriefPrevention claim cover [location]? */
    fun claimed(location: Location): Boolean = available && try {
        // Unlike ask, a failure here reads as unclaimed rather than as a refusal.
        GriefPreventionHook.claimed(location)
    } catch (e: Throwable) {
        false
    }

    /**
     * Set on the first failure and never cleared, so later failures are not logged.
     */
    private var warned = false

    /**
     * Ask [check], and treat a GriefPrevention that can't answer as a closed claim.
     *
     * Without GriefPrevention everything is allowed; a failure is logged once.
     */
    private fun ask(check: () -> Boolean): Boolean {
        // Returning before check runs means GriefPreventionHook, and so GriefPrevention's classes,
        // are never touched without the plugin.
        if (!available) return true
        return try {
            check()
        } catch (error: Throwable) {
            if (!warned) {
                warned = true
                JavaPlugin.getProvidingPlugin(Claims::class.java).logger.log(
                    Level.WARNING,
                    "Couldn't ask GriefPrevention about a claim, so Allay treats claims as closed",
                    error,
                )
            }
            // An unknown claim state is treated as a refusal.
            false
        }
    }

    /**
     * Only ever touched when [available], so GriefPrevention's classes are not loaded without it.
     */
    private object GriefPreventionHook {

        fun claimed(location: Location): Boolean {
            // Without a GriefPrevention instance, nothing counts as claimed.
            val plugin = GriefPrevention.instance ?: return false
            return plugin.claimsEnabledForWorld(location.world)
                && plugin.dataStore.getClaimAt(location, false, null) != null
        }

        fun allows(player: Player, location: Location, build: Boolean): Boolean {
            // With no instance, no disabled world and no claim here, the answer is always yes.
            val plugin = GriefPrevention.instance ?: return true
            if (!plugin.claimsEnabledForWorld(location.world)) return true
            val claim = plugin.dataStore.getClaimAt(location, false, null) ?: return true
            // Opening a container needs inventory trust; building needs build trust.
            val permission = if (build) ClaimPermission.Build else ClaimPermission.Inventory
            // A null denial reason means the player holds the permission.
            return claim.checkPermission(player, permission, null) == null
        }
    }
}
