package chat.allay.core.building

/**
 * A build read from a schematic: a box of [width] × [height] × [length] cells, each an index into
 * [palette] (index 0 is air).
 */
class Blueprint private constructor(
    val width: Int,
    val height: Int,
    val length: Int,
    val palette: List<String>,
    private val cells: ShortArray,
    val dataVersion: Int,
    val blockEntities: List<BlockEntity>,
    val name: String,
    /** The schematic's author; null when it names none. */
    val author: String?,
    val entities: List<Entity>,
) {
    /** Per palette index: whether that state places nothing. */
    val empty: BooleanArray = BooleanArray(palette.size) { it == 0 || block(palette[it]) in EMPTY }

    /** The cells that hold a block. */
    val blocks: Int = cells.count { !empty[it.toInt()] }

    /** The palette index at a cell. */
    fun at(x: Int, y: Int, z: Int): Int = cells[(y * length + z) * width + x].toInt()

    /** Whether a cell holds a block. */
    fun filled(x: Int, y: Int, z: Int): Boolean = !empty[at(x, y, z)]

    /** A block entity's cell and what a player sees of it: sign [text] and a skull's skin [texture]. */
    data class BlockEntity(val x: Int, val y: Int, val z: Int, val id: String, val text: List<String>, val texture: String?)

    /** A kept entity (frame, painting, armor stand) with its position, facing, yaw and variant. */
    data class Entity(val x: Double, val y: Double, val z: Double, val id: String, val facing: Int, val yaw: Float, val variant: String?)

    /** Fills the cells of a new blueprint; every cell starts as air. */
    class Builder(private val width: Int, private val height: Int, private val length: Int) {
        private val cells = ShortArray(width * height * length)

        fun set(x: Int, y: Int, z: Int, index: Int) {
            cells[(y * length + z) * width + x] = index.toShort()
        }

        fun build(
            palette: List<String>, dataVersion: Int, blockEntities: List<BlockEntity>,
            name: String, author: String, entities: List<Entity>,
        ): Blueprint = Blueprint(width, height, length, palette.toList(), cells, dataVersion, blockEntities,
            name, author.ifBlank { null }, entities)
    }

    companion object {
        /** Blocks that are no block at all. */
        val EMPTY = setOf("minecraft:air", "minecraft:cave_air", "minecraft:void_air")

        /** Blocks that only matter to structure tools, never built. */
        val TECHNICAL = setOf("minecraft:structure_void", "minecraft:structure_block", "minecraft:jigsaw", "minecraft:moving_piston")

        /** The block id of a state, with its namespace: `oak_stairs[facing=north]` gives `minecraft:oak_stairs`. */
        fun block(state: String): String = state.substringBefore('[').trim().lowercase()
            .let { if (':' in it) it else "minecraft:$it" }

        /** The properties of a state, in their order. */
        fun states(state: String): Map<String, String> = chat.allay.core.tools.Drafting.states(state)
    }
}
