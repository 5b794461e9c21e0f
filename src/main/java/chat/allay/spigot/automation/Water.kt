package chat.allay.spigot.automation

import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.data.Levelled
import org.bukkit.block.data.Waterlogged
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.PotionMeta
import org.bukkit.potion.PotionType

/** Water near a player: water sources and water cauldrons. */
object Water {

    const val REACH = 8
    private val UNDERWATER = setOf(
        Material.KELP, Material.KELP_PLANT, Material.SEAGRASS, Material.TALL_SEAGRASS, Material.BUBBLE_COLUMN
    )

    /** A water source block, an underwater plant or a waterlogged block. */
    private fun source(block: Block): Boolean {
        // Only level 0 is a source block; flowing water has a higher level.
        if (block.type == Material.WATER && (block.blockData as? Levelled)?.level == 0) return true
        return block.type in UNDERWATER || (block.blockData as? Waterlogged)?.isWaterlogged == true
    }

    /**
     * Usable water within [REACH] of the player, or null when there's none. A water source reports
     * [Int.MAX_VALUE] with no cauldrons; otherwise the summed level of the usable water cauldrons.
     */
    fun near(player: Player): Pair<Int, List<Block>>? {
        val settings = Jobs.automation.settings()
        val origin = player.location.block
        val cauldrons = mutableListOf<Block>()
        var count = 0
        // A cube 17 blocks wide (4913 blocks), cut short by the first source found.
        for (dx in -REACH..REACH) for (dy in -REACH..REACH) for (dz in -REACH..REACH) {
            val block = origin.getRelative(dx, dy, dz)
            // Any source makes cauldrons unnecessary, so scanning stops there.
            if (source(block)) return Int.MAX_VALUE to emptyList()
            if (block.type != Material.WATER_CAULDRON) continue
            // A non-null result names why the cauldron can't be used.
            if (Blocks.unusable(player, block, settings.radius, settings.lineOfSight) != null) continue
            cauldrons += block
            count += (block.blockData as? Levelled)?.level ?: 0
        }
        // Null only when no usable water cauldron was found.
        return if (count > 0) count to cauldrons else null
    }

    /** Take [bottles] levels out of the cauldrons in order; a water source is left untouched. */
    fun drain(near: Pair<Int, List<Block>>, bottles: Int) {
        var left = if (near.first == Int.MAX_VALUE) 0 else bottles  // a water source needs no draining
        for (block in near.second) {
            if (left <= 0) break
            val levelled = block.blockData as? Levelled ?: continue
            val taken = minOf(left, levelled.level)
            left -= taken
            // A cauldron drained to nothing becomes an empty cauldron rather than a water cauldron
            // at level 0.
            if (levelled.level - taken <= 0) block.type = Material.CAULDRON
            else {
                levelled.level -= taken
                // The new level takes effect only once the data is written back to the block.
                block.blockData = levelled
            }
        }
    }

    fun bottle(): ItemStack = ItemStack(Material.POTION).also {
        val meta = it.itemMeta as PotionMeta
        meta.basePotionType = PotionType.WATER
        it.itemMeta = meta
    }
}
