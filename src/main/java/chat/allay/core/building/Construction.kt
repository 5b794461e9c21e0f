package chat.allay.core.building

import java.util.Base64
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/** Shared build rules. */
object Construction {

    /** Build stages, in build order: solid construction, attached detail, liquid. */
    const val SOLID = 0
    const val ATTACHED = 1
    const val LIQUID = 2

    private val GROUND = setOf(
        "dirt", "grass_block", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "mud",
        "moss_block", "dirt_path", "farmland", "stone", "deepslate", "granite", "diorite",
        "andesite", "tuff", "gravel", "sand", "red_sand", "clay", "netherrack",
    )

    /** Blocks that occur naturally in the world, ground included. */
    private val NATURAL = GROUND + setOf(
        "snow", "snow_block", "ice", "packed_ice", "blue_ice", "powder_snow", "sandstone",
        "red_sandstone", "terracotta", "calcite", "dripstone_block", "pointed_dripstone",
        "smooth_basalt", "basalt", "blackstone", "soul_sand", "soul_soil", "magma_block",
        "obsidian", "suspicious_sand", "suspicious_gravel",
        "cobblestone", "mossy_cobblestone", "moss_carpet", "pale_moss_block", "pale_moss_carpet",
        "cactus", "sugar_cane", "bamboo", "vine", "glow_lichen", "brown_mushroom", "red_mushroom",
        "brown_mushroom_block", "red_mushroom_block", "mushroom_stem", "sweet_berry_bush",
        "lily_pad", "big_dripleaf", "big_dripleaf_stem", "small_dripleaf", "spore_blossom",
        "azalea", "flowering_azalea", "hanging_roots", "mangrove_roots", "muddy_mangrove_roots",
        "cocoa", "short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "pumpkin",
        "melon", "kelp", "kelp_plant", "seagrass", "tall_seagrass", "sea_pickle", "firefly_bush",
        "bush", "leaf_litter", "wildflowers", "cactus_flower", "short_dry_grass", "tall_dry_grass",
        "pale_hanging_moss",
        "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy", "cornflower",
        "lily_of_the_valley", "torchflower", "pink_petals", "sunflower", "lilac", "rose_bush",
        "peony", "open_eyeblossom", "closed_eyeblossom",
    )

    /** Packed positions of all non-empty cells, grouped by stage in build order. */
    fun order(blueprint: Blueprint, stage: IntArray): IntArray {
        // Stage values must be 0, 1 or 2, since they index this array; any other value throws.
        val counts = IntArray(3)
        for (y in 0 until blueprint.height) for (z in 0 until blueprint.length) for (x in 0 until blueprint.width) {
            val index = blueprint.at(x, y, z)
            if (!blueprint.empty[index]) counts[stage[index]]++
        }
        // Start offsets of each stage's block in the output, e.g. counts 5, 2, 3 give starts 0, 5,
        // 7.
        val starts = intArrayOf(0, counts[SOLID], counts[SOLID] + counts[ATTACHED])
        val out = IntArray(counts.sum())
        // The second pass walks cells in the same y, z, x order, so each stage stays bottom layer
        // first.
        for (y in 0 until blueprint.height) for (z in 0 until blueprint.length) for (x in 0 until blueprint.width) {
            val index = blueprint.at(x, y, z)
            if (!blueprint.empty[index]) {
                val s = stage[index]
                // The start is advanced in place, so it ends at the next stage's start.
                out[starts[s]++] = Shell.pack(x, y, z)
            }
        }
        return out
    }

    fun surface(blueprint: Blueprint): Int {
        val isGround = BooleanArray(blueprint.palette.size) { ground(Blueprint.block(blueprint.palette[it])) }
        val area = blueprint.width * blueprint.length
        // Stays -1 when no layer qualifies. A layer counts when ground covers at least 40% of it
        // (40 of 100 cells on a 10 by 10 footprint). The highest such layer wins, even if layers
        // below it do not qualify.
        var top = -1
        for (y in 0 until blueprint.height) {
            var count = 0
            for (z in 0 until blueprint.length) for (x in 0 until blueprint.width)
                if (isGround[blueprint.at(x, y, z)]) count++
            if (count * 5 >= area * 2) top = y
        }
        return top
    }

    /**
     * Air cells up to the surface that a flood from the sides and the bottom layer
     * cannot reach.
     */
    fun interior(blueprint: Blueprint, surface: Int): Set<Int> {
        if (surface < 0) return emptySet()
        // A surface above the blueprint is clamped to its top layer.
        val top = minOf(surface, blueprint.height - 1)
        val w = blueprint.width
        val l = blueprint.length
        val outside = HashSet<Int>()
        val queue = ArrayDeque<Int>()
        fun reach(x: Int, y: Int, z: Int) {
            // The flood never goes above the top layer and never starts from it, so a pocket open
            // only upward still counts as interior.
            if (x !in 0 until w || z !in 0 until l || y !in 0..top || blueprint.filled(x, y, z)) return
            // Adding to the set before queueing keeps each cell from being queued twice.
            if (outside.add(Shell.pack(x, y, z))) queue.add(Shell.pack(x, y, z))
        }
        for (y in 0..top) {
            for (x in 0 until w) {
                reach(x, y, 0)
                reach(x, y, l - 1)
            }
            for (z in 0 until l) {
                reach(0, y, z)
                reach(w - 1, y, z)
            }
        }
        // The bottom layer is a source too, so air open to the underside counts as outside.
        for (z in 0 until l) for (x in 0 until w) reach(x, 0, z)
        while (queue.isNotEmpty()) {
            val p = queue.removeFirst()
            val x = Shell.x(p)
            val y = Shell.y(p)
            val z = Shell.z(p)
            reach(x + 1, y, z)
            reach(x - 1, y, z)
            reach(x, y + 1, z)
            reach(x, y - 1, z)
            reach(x, y, z + 1)
            reach(x, y, z - 1)
        }
        val inside = HashSet<Int>()
        for (y in 0..top) for (z in 0 until l) for (x in 0 until w)
            if (!blueprint.filled(x, y, z) && Shell.pack(x, y, z) !in outside) inside += Shell.pack(x, y, z)
        return inside
    }

    fun ground(block: String): Boolean = block.removePrefix("minecraft:") in GROUND

    fun natural(block: String): Boolean {
        val id = block.removePrefix("minecraft:")
        return id in NATURAL
            || id.endsWith("_ore")
            || id.endsWith("_tulip")
            || (id.endsWith("_terracotta") && !id.endsWith("glazed_terracotta"))
            || id.endsWith("_sapling")
            || id.endsWith("_coral")
            || id.endsWith("_coral_block")
            || id.endsWith("_coral_fan")
    }

    private val DECOR = setOf(
        "short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "bush", "firefly_bush",
        "snow", "leaf_litter", "pink_petals", "wildflowers", "short_dry_grass", "tall_dry_grass",
        "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy", "cornflower",
        "lily_of_the_valley", "torchflower", "wither_rose", "open_eyeblossom",
        "closed_eyeblossom", "sunflower", "lilac", "rose_bush", "peony", "brown_mushroom",
        "red_mushroom", "crimson_roots", "warped_roots", "nether_sprouts", "moss_carpet",
        "pale_moss_carpet", "glow_lichen", "vine",
    )

    /** Plants, flowers, moss and other surface cover. */
    fun decor(block: String): Boolean {
        val id = block.removePrefix("minecraft:")
        return id in DECOR || id.endsWith("_tulip") || id.endsWith("_sapling")
            || id == "mangrove_propagule"
    }

    /** Unstripped logs and wood, plus mangrove roots. */
    fun log(block: String): Boolean {
        val id = block.removePrefix("minecraft:")
        return !id.startsWith("stripped_")
            && (id.endsWith("_log") || id.endsWith("_wood") || id == "mangrove_roots")
    }

    private val TIERS = listOf("wooden", "stone", "copper", "golden", "iron", "diamond", "netherite")

    /**
     * Tier index of an item of the given kind, 0 for wooden and rising with quality;
     * null if the item is not of that kind or has no listed tier.
     */
    fun wearOrder(item: String, kind: String): Int? {
        // For example "iron_pickaxe" with kind "pickaxe" gives 4.
        if (!item.endsWith("_$kind")) return null
        val i = TIERS.indexOf(item.removeSuffix("_$kind"))
        return if (i >= 0) i else null
    }

    /** Unbreaking makes the wear chance smaller. */
    fun wears(unbreaking: Int, roll: Double = Math.random()): Boolean =
        roll < 1.0 / (unbreaking.coerceAtLeast(0) + 1)

    /** Pulls the texture URL out of a base64 skin value. Null for anything that is not a Mojang skin. */
    fun skin(texture: String): String? {
        // Text that is not valid base64 gives null instead of throwing.
        val json = runCatching { String(Base64.getDecoder().decode(texture.trim()), Charsets.UTF_8) }.getOrNull() ?: return null
        // The URL is always returned as https.
        return SKIN.find(json)?.groupValues?.get(1)?.replaceFirst("http://", "https://")
    }

    /** The horizontal (x, z) step of a facing; null for facings that are not horizontal. */
    fun step(facing: Int): Pair<Int, Int>? = when (facing) {
        // Facings 2 and 3 step along z, and 4 and 5 step along x. Other values have no horizontal
        // step.
        2 -> 0 to -1
        3 -> 0 to 1
        4 -> -1 to 0
        5 -> 1 to 0
        else -> null
    }

    /**
     * The world block a hanging entity belongs to. Paintings on whole coordinates are moved
     * back into their block along the wall; an even-sized painting under a mirror is also
     * shifted one block to the side of its mirrored facing.
     */
    fun hangs(entity: Blueprint.Entity, blueprint: Blueprint, placement: Placement): Triple<Int, Int, Int> {
        var x = floor(entity.x).toInt()
        var y = floor(entity.y).toInt()
        var z = floor(entity.z).toInt()
        val step = if (entity.id == "painting") step(entity.facing) else null
        var even = false
        if (step != null) {
            // Left along the wall.
            val sx = step.second
            val sz = -step.first
            // A whole y means the painting's centre sits on a block edge, so it belongs to the
            // block below.
            if (whole(entity.y)) { y = entity.y.roundToInt() - 1 }
            // A whole coordinate along the wall means an even size. The painting is kept in the
            // block on the side opposite the wall direction, and it is marked for the mirror
            // shift.
            if (sx != 0 && whole(entity.x)) { x = entity.x.roundToInt() - (if (sx > 0) 1 else 0); even = true }
            if (sz != 0 && whole(entity.z)) { z = entity.z.roundToInt() - (if (sz > 0) 1 else 0); even = true }
        }
        val at = placement.world(blueprint, x, y, z)
        // Shift one block to the left of the mirrored facing.
        if (even && placement.mirrored) {
            // The facing is mapped through the placement so the shift follows the placed
            // orientation. Step is set whenever even is true.
            val (dx, dz) = placement.direction(blueprint, step!!.first, step.second)
            // (-dz, dx) is the side step for the mirrored facing.
            return Triple(at.first - dz, at.second, at.third + dx)
        }
        return at
    }

    /**
     * The tolerance lets doubles that sit within 0.0001 of an integer count as whole.
     */
    private fun whole(value: Double): Boolean = abs(value - Math.rint(value)) < 1e-4

    /** The block id of a state, without the minecraft namespace. */
    fun kind(state: String): String = Blueprint.block(state).removePrefix("minecraft:")

    /**
     * Only textures.minecraft.net URLs with a 16 to 128 character hex hash match, over http or
     * https.
     */
    private val SKIN = Regex("\"url\"\\s*:\\s*\"(https?://textures\\.minecraft\\.net/texture/[0-9a-fA-F]{16,128})\"")
}
