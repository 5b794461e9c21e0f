package chat.allay.core.building

import chat.allay.core.tools.DraftCell
import chat.allay.core.tools.DraftSide
import chat.allay.core.tools.Drafting

/**
 * Where a blueprint's +X/+Z axes point in the world.
 */
data class Placement(
    val corner: Triple<Int, Int, Int>,
    val facing: DraftSide,
    val mirrored: Boolean = false,
) {
    /** Format cell to world cell. */
    fun world(blueprint: Blueprint, x: Int, y: Int, z: Int): Triple<Int, Int, Int> {
        // Mirroring flips X across the width: with width 5, x 0 becomes 4.
        val col = if (mirrored) blueprint.width - 1 - x else x
        // Format Z is reversed before placing, so z 0 lands at draft row length - 1.
        return Drafting.place(corner, facing, DraftCell(col, y, blueprint.length - 1 - z))
    }

    /**
     * World cell to format cell — the inverse of [world], or null when the cell lies
     * outside the blueprint.
     */
    fun local(blueprint: Blueprint, x: Int, y: Int, z: Int): Triple<Int, Int, Int>? {
        // Three mapped cells give the origin and the world step of format X and Z, mirroring
        // included.
        val origin = world(blueprint, 0, 0, 0)
        val right = world(blueprint, 1, 0, 0)
        val back = world(blueprint, 0, 0, 1)
        val dx = x - origin.first
        val dz = z - origin.third
        // Project the world offset onto the unit steps of the format's X and Z axes.
        val cx = dx * (right.first - origin.first) + dz * (right.third - origin.third)
        val cz = dx * (back.first - origin.first) + dz * (back.third - origin.third)
        // World passes y through unchanged, so its inverse is a plain offset.
        val cy = y - origin.second
        if (cx in 0 until blueprint.width && cy in 0 until blueprint.height && cz in 0 until blueprint.length) {
            return Triple(cx, cy, cz)
        }
        return null
    }

    /** World delta of a format step of (`dx`, `dz`). */
    fun direction(blueprint: Blueprint, dx: Int, dz: Int): Pair<Int, Int> {
        val a = world(blueprint, 1, 0, 1)
        val b = world(blueprint, 1 + dx, 0, 1 + dz)
        return (b.first - a.first) to (b.third - a.third)
    }

    /**
     * Shift the plan `right`, `up` and `forward` blocks relative to its facing.
     */
    fun moved(right: Int, up: Int, forward: Int): Placement = copy(
        corner = Triple(
            corner.first + right * facing.right.dx + forward * facing.dx,
            corner.second + up,
            corner.third + right * facing.right.dz + forward * facing.dz,
        )
    )

    /**
     * Turn the plan `turns` quarter turns to the right, staying on the same ground.
     */
    fun turned(blueprint: Blueprint, turns: Int): Placement {
        // Normalizes any count to 0..3; -1 becomes three right turns.
        val t = ((turns % 4) + 4) % 4
        var p = this
        repeat(t) {
            // Keep the building's footprint centered while the axes turn under it.
            val center = p.world(blueprint, (blueprint.width - 1) / 2, 0, (blueprint.length - 1) / 2)
            val turned = p.copy(facing = p.facing.right)
            val centerAfter = turned.world(blueprint, (blueprint.width - 1) / 2, 0, (blueprint.length - 1) / 2)
            // Shift the corner by the centre's drift so the centre cell stays put; y is untouched.
            p = turned.copy(corner = Triple(
                turned.corner.first + center.first - centerAfter.first,
                turned.corner.second,
                turned.corner.third + center.third - centerAfter.third,
            ))
        }
        return p
    }

    /** AABB of the footprint. */
    fun bounds(blueprint: Blueprint): Pair<Triple<Int, Int, Int>, Triple<Int, Int, Int>> {
        // Opposite corners suffice: under any facing or mirroring, their per-axis min and max
        // enclose every cell.
        val corners = listOf(
            world(blueprint, 0, 0, 0),
            world(blueprint, blueprint.width - 1, blueprint.height - 1, blueprint.length - 1),
        )
        return Triple(
            corners.minOf { it.first }, corners.minOf { it.second }, corners.minOf { it.third }
        ) to Triple(
            corners.maxOf { it.first }, corners.maxOf { it.second }, corners.maxOf { it.third }
        )
    }

    companion object {
        /**
         * Place the plan two blocks ahead of `feet`, centered left to right.
         */
        fun before(blueprint: Blueprint, feet: Triple<Int, Int, Int>, facing: DraftSide): Placement {
            val right = facing.right
            // Width 5 gives half 2, putting the middle column in line with the feet.
            val half = blueprint.width / 2
            // The blueprint's surface layer lands one block under the feet.
            val floor = Construction.surface(blueprint) + 1
            // With surface 3, floor is 4, so layer 3 sits at feet y - 1.
            val corner = Triple(
                feet.first + 2 * facing.dx - half * right.dx,
                feet.second - floor,
                feet.third + 2 * facing.dz - half * right.dz,
            )
            return Placement(corner, facing)
        }
    }
}
