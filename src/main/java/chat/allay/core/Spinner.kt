package chat.allay.core

/**
 * Cycles through the characters (code points) of a string forward and then back, without
 * repeating the endpoints. An empty string spins as `*`.
 */
class Spinner(frames: String) {
    private val sequence: List<String>

    init {
        val chars =
            frames.codePoints().toArray().map { String(Character.toChars(it)) }
        // "abcd" gives a b c d c b, so the wrap back to a repeats neither end; fewer than three
        // frames stay as they are.
        sequence = (if (chars.size < 3) chars else chars + chars.drop(1).dropLast(1).reversed())
            .ifEmpty { listOf("*") }
    }

    /** How many ticks one pass of it takes. */
    val size: Int get() = sequence.size

    /** @return the frame shown at tick. */
    fun frame(tick: Long): String = sequence[(tick % sequence.size).toInt()]
}
