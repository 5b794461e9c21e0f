package chat.allay.core

/**
 * Keeps keys and tokens out of logs and chat.
 */
object Secrets {
    private const val HIDDEN = "***"

    /** [text] with every non-blank secret replaced, the longest first so a part never spoils a whole. */
    fun scrub(text: String, secrets: List<String?>): String =
        secrets.filterNotNull().filter { it.isNotBlank() }.distinct().sortedByDescending { it.length }
            .fold(text) { out, secret -> out.replace(secret, HIDDEN) }

    /** A secret shown only by its ends, `sk-a…wxyz`; a short one wholly hidden, an empty one empty. */
    fun mask(secret: String): String = when {
        secret.isEmpty() -> ""
        secret.length <= 10 -> HIDDEN
        else -> secret.take(4) + "…" + secret.takeLast(4)
    }
}
