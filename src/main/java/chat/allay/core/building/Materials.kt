package chat.allay.core.building

/**
 * The survival items a build takes, block state by block state: each block's item, two-block
 * things once, double slabs twice, tool uses for farmland and paths, one water bucket kept for
 * water, blocks no survival player gets, and blocks placed for free.
 */
object Materials {

    /**
     * What a build needs: [items] by item id, [tools] uses by tool kind ("hoe", "shovel"), whether
     * it needs [water], the [unobtainable] blocks and the [free] ones, each with its count.
     */
    data class Estimate(
        val items: Map<String, Int>,
        val tools: Map<String, Int>,
        val water: Boolean,
        val unobtainable: Map<String, Int>,
        val free: Map<String, Int>,
    )

    /** Blocks whose item has another name. */
    private val ITEM = mapOf(
        "redstone_wire" to "redstone", "tripwire" to "string", "wall_torch" to "torch",
        "soul_wall_torch" to "soul_torch", "redstone_wall_torch" to "redstone_torch", "copper_wall_torch" to "copper_torch",
        "wheat" to "wheat_seeds", "carrots" to "carrot", "potatoes" to "potato", "beetroots" to "beetroot_seeds",
        "cocoa" to "cocoa_beans", "pumpkin_stem" to "pumpkin_seeds", "attached_pumpkin_stem" to "pumpkin_seeds",
        "melon_stem" to "melon_seeds", "attached_melon_stem" to "melon_seeds", "sweet_berry_bush" to "sweet_berries",
        "torchflower_crop" to "torchflower_seeds", "pitcher_crop" to "pitcher_pod", "kelp_plant" to "kelp",
        "cave_vines" to "glow_berries", "cave_vines_plant" to "glow_berries", "twisting_vines_plant" to "twisting_vines",
        "weeping_vines_plant" to "weeping_vines", "bamboo_sapling" to "bamboo", "big_dripleaf_stem" to "big_dripleaf",
        "tall_seagrass" to "seagrass", "powder_snow" to "powder_snow_bucket", "lava" to "lava_bucket",
        "farmland" to "dirt", "dirt_path" to "dirt", "skeleton_wall_skull" to "skeleton_skull",
        "wither_skeleton_wall_skull" to "wither_skeleton_skull", "zombie_wall_head" to "zombie_head",
        "creeper_wall_head" to "creeper_head", "dragon_wall_head" to "dragon_head", "piglin_wall_head" to "piglin_head",
    )

    /** Blocks a tool makes out of their item, with the tool kind. */
    private val TOOL = mapOf("farmland" to "hoe", "dirt_path" to "shovel")

    /** Blocks no survival player gets. */
    private val UNOBTAINABLE = setOf(
        "bedrock", "barrier", "light", "command_block", "chain_command_block", "repeating_command_block",
        "end_portal", "end_portal_frame", "nether_portal", "end_gateway", "spawner", "trial_spawner", "vault",
        "reinforced_deepslate", "budding_amethyst", "petrified_oak_slab", "frosted_ice", "chorus_plant",
        "structure_block", "jigsaw", "test_block", "test_instance_block",
    )

    /** Blocks the builder places without an item: heads with their own skins, and fire. */
    private val FREE = setOf("player_head", "player_wall_head", "fire", "soul_fire")

    /** Properties that count several items in one block. */
    private val COUNTS = listOf("candles", "pickles", "eggs", "flower_amount", "segment_amount", "layers")

    /** The estimate for [blueprint] with [states], its palette as it will be built. */
    fun estimate(blueprint: Blueprint, states: List<String>): Estimate {
        val cells = IntArray(states.size)
        for (y in 0 until blueprint.height) for (z in 0 until blueprint.length) for (x in 0 until blueprint.width) {
            val index = blueprint.at(x, y, z)
            if (!blueprint.empty[index]) cells[index]++
        }
        return estimate(cells, states)
    }

    /** The estimate for [cells] blocks of each of [states]. */
    fun estimate(cells: IntArray, states: List<String>): Estimate {
        val items = LinkedHashMap<String, Int>()
        val tools = LinkedHashMap<String, Int>()
        val unobtainable = LinkedHashMap<String, Int>()
        val free = LinkedHashMap<String, Int>()
        var water = false
        for ((index, n) in cells.withIndex()) {
            if (n == 0) continue
            val state = states[index]
            val block = Blueprint.block(state).removePrefix("minecraft:")
            val properties = Blueprint.states(state)
            if (properties["waterlogged"] == "true") water = true
            when {
                block == "water" || block == "bubble_column" -> water = true
                block == "lava" && (properties["level"] ?: "0") != "0" -> Unit
                block in UNOBTAINABLE || block.startsWith("infested_") -> unobtainable.merge(block, n, Int::plus)
                block in FREE -> free.merge(block, n, Int::plus)
                // The upper half of a door or a tall plant and the head of a bed come with the other half.
                properties["half"] == "upper" -> Unit
                block.endsWith("_bed") && properties["part"] == "head" -> Unit
                block == "piston_head" -> Unit
                block.startsWith("potted_") -> {
                    items.merge("flower_pot", n, Int::plus)
                    items.merge(block.removePrefix("potted_").let { ITEM[it] ?: it }, n, Int::plus)
                }
                else -> {
                    val each = when {
                        block.endsWith("_slab") && properties["type"] == "double" -> 2
                        else -> COUNTS.firstNotNullOfOrNull { properties[it]?.toIntOrNull() } ?: 1
                    }
                    items.merge(item(block), n * each, Int::plus)
                    TOOL[block]?.let { tools.merge(it, n, Int::plus) }
                }
            }
        }
        return Estimate(items, tools, water, unobtainable, free)
    }

    /** The item that places [block]. */
    private fun item(block: String): String = ITEM[block] ?: when {
        block.endsWith("_wall_sign") -> block.removeSuffix("_wall_sign") + "_sign"
        block.endsWith("_wall_hanging_sign") -> block.removeSuffix("_wall_hanging_sign") + "_hanging_sign"
        block.endsWith("_wall_banner") -> block.removeSuffix("_wall_banner") + "_banner"
        block.endsWith("_wall_fan") -> block.removeSuffix("_wall_fan") + "_fan"
        block.endsWith("_candle_cake") -> "cake"
        else -> block
    }
}
