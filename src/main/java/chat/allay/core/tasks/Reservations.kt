package chat.allay.core.tasks

/**
 * Items held for tasks, so two agents never plan with the same stack: per task, place and item a
 * count. Thread-safe. Task id "" plans without a task.
 */
class Reservations {
    private val holds = HashMap<String, HashMap<String, HashMap<String, Int>>>()

    /** A copy of [task]'s holds, by place and item. */
    @Synchronized
    fun of(task: String): Map<String, Map<String, Int>> =
        holds[task].orEmpty().mapValues { (_, items) -> items.toMap() }

    /** Holds [n] more of [item] at [place] for [task]. */
    @Synchronized
    fun hold(task: String, place: String, item: String, n: Int) {
        if (n <= 0) return
        holds.getOrPut(task) { HashMap() }.getOrPut(place) { HashMap() }.merge(item, n, Int::plus)
    }

    /** Lowers [task]'s hold on [item] at [place] by [n], as the items are taken. */
    @Synchronized
    fun take(task: String, place: String, item: String, n: Int) {
        val places = holds[task] ?: return
        val items = places[place] ?: return
        val left = (items[item] ?: return) - n
        if (left > 0) items[item] = left else items.remove(item)
        if (items.isEmpty()) places.remove(place)
        if (places.isEmpty()) holds.remove(task)
    }

    /** Drops all of [task]'s holds. */
    @Synchronized
    fun release(task: String) {
        holds.remove(task)
    }

    /** How many of [item] at [place] all tasks hold. */
    @Synchronized
    fun held(place: String, item: String): Int = holds.values.sumOf { it[place]?.get(item) ?: 0 }

    /** How many of [item] at [place] tasks other than [task] hold. */
    @Synchronized
    fun others(task: String, place: String, item: String): Int =
        holds.entries.sumOf { (id, places) -> if (id == task) 0 else places[place]?.get(item) ?: 0 }
}
