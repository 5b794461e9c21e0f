package chat.allay.core.tools

/**
 * The crafting planner: how to make an item from what the player has, through the recipes the
 * server knows, crafting the parts on the way.
 */
object Workshop {
    /** Where a recipe is made: the player's own 2×2 grid, a crafting table, a stonecutter, a furnace, or at water. */
    enum class Station { INVENTORY, TABLE, STONECUTTER, FURNACE, WATER }

    /** One way to make [makes] of [result]: one item of each of [slots] (any of the ids a slot accepts) at [station]. */
    data class Recipe(val result: String, val makes: Int, val slots: List<Set<String>>, val station: Station)

    /** The id of a bottle of water, as crafting counts it. */
    const val WATER_BOTTLE = "water_bottle"

    /** A glass bottle filled at water. */
    val FILL = Recipe(WATER_BOTTLE, 1, listOf(setOf("glass_bottle")), Station.WATER)

    /** Whether [name] means a water bottle. */
    fun water(name: String): Boolean =
        Names.normalize(name) in setOf(WATER_BOTTLE, "bottle_of_water", "potion_of_water", "water_potion")

    /** The id standing for an item the player already has, to be upgraded into [item]. */
    fun base(item: String): String = "base:$item"

    /**
     * The smithing upgrade to [result]: the template, the addition and a [base] item the player has;
     * a base is either an item standing for itself or one of [base] taken from the containers.
     */
    fun smithing(result: String, template: Set<String>, addition: Set<String>, base: Set<String>): List<Recipe> = listOf(
        Recipe(result, 1, listOf(template, addition, setOf(base(result))), Station.INVENTORY),
        Recipe(base(result), 1, listOf(base), Station.INVENTORY),
    )

    /** One step of a plan: [recipe] made [times] times, taking [used]. */
    data class Step(val recipe: Recipe, val times: Int, val used: Map<String, Int>)

    /**
     * A plan: what it [takes] from the player's items, what it [makes] and [smelts], its [steps] in
     * order, whether it [needsTable], how many bottles it [fills] and the [stations] it uses.
     */
    data class Plan(
        val takes: Map<String, Int>,
        val makes: Map<String, Int>,
        val smelts: Map<String, Int>,
        val steps: List<Step>,
        val needsTable: Boolean,
        val fills: Int,
        val stations: Set<Station>,
    )

    /** What is lacking: [items] by id, and for each the part it was needed for ([parts]). */
    data class Missing(val items: Map<String, Int>, val parts: Map<String, String>)

    /** The deepest a plan follows parts. */
    private const val DEPTH = 12

    /** The most recipe tries one plan makes. */
    private const val TRIES = 5000

    /** A plan under way; copied to try a recipe and kept only when it works out. */
    private class State(
        val stock: HashMap<String, Int>,
        val takes: LinkedHashMap<String, Int> = LinkedHashMap(),
        val makes: LinkedHashMap<String, Int> = LinkedHashMap(),
        val steps: MutableList<Step> = mutableListOf(),
        val missing: LinkedHashMap<String, Int> = LinkedHashMap(),
        val parts: LinkedHashMap<String, String> = LinkedHashMap(),
        /** Crafted items left over, usable by later steps. */
        val spare: HashMap<String, Int> = HashMap(),
    ) {
        fun copy() = State(HashMap(stock), LinkedHashMap(takes), LinkedHashMap(makes), steps.toMutableList(),
            LinkedHashMap(missing), LinkedHashMap(parts), HashMap(spare))

        fun adopt(other: State) {
            listOf(stock to other.stock, takes to other.takes, makes to other.makes, missing to other.missing,
                spare to other.spare).forEach { (mine, theirs) -> mine.clear(); mine.putAll(theirs) }
            parts.clear(); parts.putAll(other.parts)
            steps.clear(); steps.addAll(other.steps)
        }

        /** What can be had of [id] without making it. */
        fun free(id: String) = (stock[id] ?: 0) + (spare[id] ?: 0)
    }

    /**
     * How to make [count] of [target] from [have], with [recipes] giving the ways to make an id: a
     * [Plan], or what is [Missing].
     */
    fun plan(target: String, count: Int, have: Map<String, Int>, recipes: (String) -> List<Recipe>): Any {
        val planner = Planner(recipes)
        val state = State(HashMap(have.filterValues { it > 0 }))
        // The target itself is made, never taken from what the player has.
        planner.need(state, target, count, target, emptySet(), own = false)
        if (state.missing.isNotEmpty()) return Missing(state.missing, state.parts)
        val stations = state.steps.map { it.recipe.station }.toSet()
        return Plan(
            takes = state.takes.filterValues { it > 0 },
            makes = state.makes,
            smelts = state.steps.filter { it.recipe.station == Station.FURNACE }
                .groupingBy { it.recipe.result }.fold(0) { sum, step -> sum + step.times * step.recipe.makes },
            steps = state.steps,
            needsTable = Station.TABLE in stations,
            fills = state.steps.filter { it.recipe.station == Station.WATER }.sumOf { it.times },
            stations = stations,
        )
    }

    private class Planner(private val recipes: (String) -> List<Recipe>) {
        private var tries = 0

        /** Gets [n] of [id] for [part]: spare and [own] items first, then made. */
        fun need(state: State, id: String, n: Int, part: String, path: Set<String>, own: Boolean = true) {
            if (n <= 0) return
            var left = n
            if (own) {
                // Leftovers of earlier crafts come first, then the player's items.
                val spare = minOf(state.spare[id] ?: 0, left)
                if (spare > 0) state.spare.merge(id, -spare, Int::plus)
                left -= spare
                val taken = minOf(state.stock[id] ?: 0, left)
                if (taken > 0) {
                    state.stock.merge(id, -taken, Int::plus)
                    state.takes.merge(id, taken, Int::plus)
                }
                left -= taken
            }
            if (left == 0) return
            val ways = if (id in path || path.size >= DEPTH) emptyList() else recipes(id)
            if (ways.isEmpty()) {
                state.missing.merge(id, left, Int::plus)
                state.parts.putIfAbsent(id, part)
                return
            }
            // The first recipe that works out is kept; when none does, the first one tells what lacks.
            for (recipe in ways) {
                if (++tries > TRIES) break
                val attempt = state.copy()
                make(attempt, recipe, left, path + id)
                if (attempt.missing == state.missing) {
                    state.adopt(attempt)
                    return
                }
            }
            make(state, ways.first(), left, path + id)
        }

        /** Makes [n] of [recipe]'s result, getting its ingredients first. */
        private fun make(state: State, recipe: Recipe, n: Int, path: Set<String>) {
            val times = (n + recipe.makes - 1) / recipe.makes
            val used = LinkedHashMap<String, Int>()
            for ((slot, per) in recipe.slots.groupingBy { it }.eachCount()) {
                var wanted = per * times
                // What lies around goes first, the most plentiful alternative first.
                for (id in slot.sortedByDescending { state.free(it) }) {
                    val take = minOf(state.free(id), wanted)
                    if (take <= 0) break
                    need(state, id, take, recipe.result, path)
                    used.merge(id, take, Int::plus)
                    wanted -= take
                }
                if (wanted == 0) continue
                // The rest is made from the first alternative that can be made whole.
                val choice = slot.firstOrNull { id ->
                    id !in path && recipes(id).isNotEmpty() &&
                        state.copy().also { need(it, id, wanted, recipe.result, path) }.missing == state.missing
                } ?: slot.first()
                need(state, choice, wanted, recipe.result, path)
                used.merge(choice, wanted, Int::plus)
            }
            state.steps += Step(recipe, times, used)
            state.makes.merge(recipe.result, times * recipe.makes, Int::plus)
            val extra = times * recipe.makes - n
            if (extra > 0) state.spare.merge(recipe.result, extra, Int::plus)
        }
    }
}
