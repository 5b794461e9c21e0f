package chat.allay.core.building

/**
 * The block-shape rules: how fences, panes, bars, stairs, walls and doors fit their neighbours.
 * Blocks with a shape are the only blocks that must be revisited after the whole building is
 * placed, and the only blocks whose final state differs from the one in the blueprint.
 */
object Shapes {

    /** The horizontal sides and their x/z steps. */
    private val sides: List<Pair<String, Pair<Int, Int>>> = listOf(
        "north" to (0 to -1),
        "east" to (1 to 0),
        "south" to (0 to 1),
        "west" to (-1 to 0),
    )

    /** `blockId[state]` with the given properties changed or added. */
    fun with(state: String, changes: Map<String, String>): String {
        val properties = Blueprint.states(state).toMutableMap()
        properties.putAll(changes)
        val block = Blueprint.block(state)
        // Existing keys keep their order and new keys go at the end. With no properties, only the
        // bare block id is returned. For example, `oak_fence[north=false]` with east=true gives
        // `oak_fence[north=false,east=true]`.
        val text = if (properties.isEmpty()) "" else properties.entries.joinToString(",", "[", "]") {
            "${it.key}=${it.value}"
        }
        return "$block$text"
    }

    fun settle(
        blueprint: Blueprint,
        states: List<String>,
        sturdy: (state: String, face: String) -> Boolean,
    ): Map<Int, String> {
        val shaped = BooleanArray(states.size) {
            val name = name(states[it])
            // Walls are checked on the full state because a wall must carry an "up" property.
            fence(name) || bars(name) || stairs(name) || door(name) || wall(states[it])
        }
        // Blueprints with nothing shaped skip the scan entirely.
        if (shaped.none { it }) return emptyMap()

        // The state at a position, or null where the blueprint is empty or ends.
        fun at(x: Int, y: Int, z: Int): String? =
            if (x !in 0 until blueprint.width || y !in 0 until blueprint.height || z !in 0 until blueprint.length) null
            else blueprint.at(x, y, z).let { if (blueprint.empty[it]) null else states[it] }

        val settled = HashMap<Int, String>()
        // Every neighbour is read from the blueprint states, never from `settled`, so the result
        // does not depend on the order in which blocks are visited.
        for (y in 0 until blueprint.height) for (z in 0 until blueprint.length) for (x in 0 until blueprint.width) {
            val index = blueprint.at(x, y, z)
            if (blueprint.empty[index] || !shaped[index]) continue
            val state = states[index]
            val name = name(state)
            val next = when {
                door(name) -> door(state, x, y, z, ::at)
                stairs(name) -> stairs(state) { face -> val (dx, dz) = sides.first { it.first == face }.second
                                                        at(x + dx, y, z + dz) }
                wall(state) -> wall(state, above = at(x, y + 1, z), sturdy) { dx, dz ->
                    at(x + dx, y, z + dz)
                }
                else -> joins(state, sturdy) { dx, dz -> at(x + dx, y, z + dz) }
            }
            // Only states that change are returned.
            if (next != state) settled[Shell.pack(x, y, z)] = next
        }
        return settled
    }

    /** Blocks that never count as solid to join against. */
    private fun exception(name: String): Boolean = name.endsWith("_leaves") || name.endsWith("shulker_box") ||
        name in setOf("barrier", "carved_pumpkin", "jack_o_lantern", "melon", "pumpkin")

    /** Standing torches, pressure plates, signs and banners, which raise the post of a wall beneath them. */
    private fun postOverride(name: String): Boolean = name.endsWith("torch") && !name.endsWith("wall_torch") ||
        name.endsWith("_pressure_plate") || name.endsWith("_sign") && !name.endsWith("wall_sign") &&
        !name.endsWith("hanging_sign") || name.endsWith("_banner") && !name.endsWith("wall_banner")

    /** A gate joins on a side that lies across its facing axis. */
    private fun gateJoins(state: String, side: String): Boolean {
        // A gate without a facing never joins.
        val facing = Blueprint.states(state)["facing"] ?: return false
        return axis(facing) != axis(side)
    }

    // ---- fences, panes, bars ----

    private fun joins(state: String, sturdy: (String, String) -> Boolean, beside: (Int, Int) -> String?): String {
        val name = name(state)
        val changes = sides.associate { (side, step) ->
            val neighbour = beside(step.first, step.second)
            val joins = when {
                neighbour == null -> false
                else -> {
                    val other = name(neighbour)
                    // The neighbour is asked about its face that touches this block. A neighbour
                    // to the north is asked about its south face.
                    val solid = !exception(other) && sturdy(neighbour, side.opposite())
                    when {
                        // Nether brick fences join only each other, and other fences join any
                        // fence except nether brick.
                        fence(name) -> solid ||
                            fence(other) && (other == "nether_brick_fence") == (name == "nether_brick_fence") ||
                            gate(other) && gateJoins(neighbour, side)
                        else -> solid || bars(other) || wall(neighbour)
                    }
                }
            }
            // Every side is written as true or false, so stale connections from the blueprint are
            // overwritten.
            side to joins.toString()
        }
        return with(state, changes)
    }

    // ---- stairs ----

    private fun axis(side: String): Char = if (side == "north" || side == "south") 'z' else 'x'
    /**
     * "east" and any unknown side map to "north".
     */
    private fun String.counterClockwise(): String = when (this) { "north" -> "west"; "west" -> "south"; "south" -> "east"; else -> "north" }
    /**
     * "down" and any unknown side map to "up".
     */
    private fun String.opposite(): String = when (this) { "up" -> "down"; "north" -> "south"; "south" -> "north"; "east" -> "west"; "west" -> "east"; else -> "up" }

    private fun stairs(state: String, beside: (String) -> String?): String {
        val properties = Blueprint.states(state)
        val facing = properties["facing"] ?: return state
        val half = properties["half"] ?: return state

        fun at(side: String): Map<String, String>? = beside(side)
            ?.takeIf { stairs(name(it)) }?.let(Blueprint::states)

        // A stair turns an outer corner when the stair in front of it lies across it, and an
        // inner corner when the stair behind it does.
        val left = facing.counterClockwise()
        // Only a stair in front with the same half can make an outer corner. `mayTake` then
        // rejects it when the stair on the opposite side matches this stair's facing and half.
        at(facing)?.takeIf { it["half"] == half }?.get("facing")?.let { front ->
            if (axis(front) != axis(facing) && mayTake(beside, facing, half, front.opposite())) {
                return with(state, mapOf("shape" to if (front == left) "outer_left" else "outer_right"))
            }
        }
        at(facing.opposite())?.takeIf { it["half"] == half }?.get("facing")?.let { back ->
            if (axis(back) != axis(facing) && mayTake(beside, facing, half, back)) {
                return with(state, mapOf("shape" to if (back == left) "inner_left" else "inner_right"))
            }
        }
        // When no corner applies, the shape is always set to straight.
        return with(state, mapOf("shape" to "straight"))
    }

    private fun mayTake(beside: (String) -> String?, facing: String, half: String, side: String): Boolean {
        val neighbour = beside(side)?.takeIf { stairs(name(it)) }
        // A side with no stair never blocks a corner.
        val states = neighbour?.let(Blueprint::states) ?: return true
        return states["facing"] != facing || states["half"] != half
    }

    // ---- walls ----

    private fun wall(state: String, above: String?, sturdy: (String, String) -> Boolean, beside: (Int, Int) -> String?): String {
        val coverage = above != null && sturdy(above, "down")
        val overhead = above?.let(Blueprint::states).orEmpty()
        val changes = sides.associate { (side, step) ->
            val neighbour = beside(step.first, step.second)
            val joins = when {
                neighbour == null -> false
                // Walls join any neighbouring wall without asking whether it is sturdy.
                wall(neighbour) -> true
                else -> !exception(name(neighbour)) && sturdy(neighbour, side.opposite()) || bars(name(neighbour)) ||
                    gate(name(neighbour)) && gateJoins(neighbour, side)
            }
            // A joined side is tall under a sturdy block, or under a wall joined on that side; an unjoined side is "none".
            side to when {
                !joins -> "none"
                coverage || above != null && wall(above) && overhead[side] != "none" -> "tall"
                else -> "low"
            }
        }
        val unjoined = changes.mapValues { it.value == "none" }
        // The first matching rule wins. Each `unjoined` entry is true where that side is "none".
        val pillar = when {
            above != null && wall(above) && overhead["up"] == "true" -> true
            unjoined.values.all { it } -> true
            unjoined["north"] != unjoined["south"] || unjoined["east"] != unjoined["west"] -> true
            // Two tall sides in a straight line hide the post, unless an earlier rule already
            // raised it.
            changes["north"] == "tall" && changes["south"] == "tall" -> false
            changes["east"] == "tall" && changes["west"] == "tall" -> false
            // A sign, torch, plate or banner above, or a sturdy block above, raises the post.
            above != null && (postOverride(name(above)) || coverage) -> true
            else -> false
        }
        return with(state, changes + ("up" to pillar.toString()))
    }

    // ---- doors ----

    private fun door(state: String, x: Int, y: Int, z: Int, at: (Int, Int, Int) -> String?): String {
        val block = Blueprint.block(state)
        fun same(dy: Int): String? = at(x, y + dy, z)?.takeIf { Blueprint.block(it) == block }
        // Counts the unbroken run of the same block below. An odd count makes this an upper half.
        // In a stack of four, the counts 0, 1, 2, 3 give lower, upper, lower, upper.
        var below = 0
        while (same(-(below + 1)) != null) below++
        if (below % 2 == 1) {
            // An upper half copies facing, open and powered from the half below; it keeps its own
            // hinge if it already is an upper half, else takes the lower one's.
            val lower = Blueprint.states(same(-1)!!)
            val mine = Blueprint.states(state)
            val hinge = if (mine["half"] == "upper") mine["hinge"] else lower["hinge"]
            val keep = lower.filterKeys { it == "facing" || it == "open" || it == "powered" } +
                listOfNotNull(hinge?.let { "hinge" to it }) + ("half" to "upper")
            return with(state, keep)
        }
        // A lower half takes the hinge of the upper half above it.
        val above = same(1)?.let(Blueprint::states) ?: return state
        val hinge = above["hinge"]?.takeIf { above["half"] == "upper" }
        return with(state, listOfNotNull(hinge?.let { "hinge" to it }).toMap() + ("half" to "lower"))
    }

    // ---- names ----

    private fun wall(state: String) = name(state).endsWith("_wall") && Blueprint.states(state)["up"] != null

    private fun name(state: String) = Blueprint.block(state).removePrefix("minecraft:")

    private fun fence(name: String) = name.endsWith("_fence")
    private fun gate(name: String) = name.endsWith("_fence_gate")
    private fun bars(name: String) = name.endsWith("_pane") || name.endsWith("_bars")
    private fun stairs(name: String) = name.endsWith("_stairs")
    /**
     * Trapdoors end in "door" but are not doors.
     */
    private fun door(name: String) = name.endsWith("_door") && !name.endsWith("trapdoor")
}
