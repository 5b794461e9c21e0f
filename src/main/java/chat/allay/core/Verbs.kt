package chat.allay.core

import kotlin.random.Random

/**
 * The shuffled list of verbs: [at] maps the elapsed time onto the verb to show.
 *
 * The seed makes the shuffle reproducible.
 */
class Verbs(
    private val verbs: List<String>,
    /** Milliseconds per shown verb; at least 500 is used. */
    private val intervalMillis: Long,
    seed: Int,
) {

    /**
     * A fixed permutation of the indices, so the same seed gives the same sequence, repeating
     * after every verb has been shown.
     */
    private val order: List<Int> = verbs.indices.shuffled(Random(seed))

    /** The verb at the elapsed time; an empty list yields an ellipsis. */
    fun at(elapsedMillis: Long): String {
        if (verbs.isEmpty()) return "…"
        // An interval of 200 is raised to 500, so 1_700 ms gives step 3.
        val step = (elapsedMillis / intervalMillis.coerceAtLeast(500)).toInt()
        return verbs[order[step % order.size]]
    }
}
