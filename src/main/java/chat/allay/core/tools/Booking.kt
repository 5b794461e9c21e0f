package chat.allay.core.tools

import chat.allay.core.tasks.Reservations

/**
 * Partial undo for a batched storage operation.
 *
 * This snapshots a task's reservations when created, and [undo] drops exactly the holds
 * added since then.
 */
class Booking(private val holds: Reservations, private val task: String) {

    /**
     * Taken at construction, so create the Booking before the batch starts.
     */
    private val before: Map<String, Map<String, Int>> = holds.of(task)

    /** Drops every hold added since the snapshot, leaving earlier ones untouched. */
    fun undo() {
        for ((place, held) in holds.of(task)) {
            for ((item, count) in held) {
                // With 3 held before and 5 now, 2 are taken; holds that shrank since are left
                // alone.
                val extra = count - (before[place]?.get(item) ?: 0)
                if (extra > 0) holds.take(task, place, item, extra)
            }
        }
    }
}
