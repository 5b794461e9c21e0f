package chat.allay.core

/** Server names we accept: 2 to 32 letters, digits, spaces, `.` `_` `-` `'`. */
internal val SERVER_NAME = Regex("[\\p{L}\\p{N} ._'-]{2,32}")

/** Shutdown delay, in milliseconds. */
private const val SHUTDOWN_MS = 3000L

/** Advised length of the about text. */
private const val ABOUT_ADVISED = 2000

/** Longest about text allowed. */
private const val MAX_ABOUT = 10_000
