package chat.allay.core

/**
 * Which room a chat message is addressed to.
 */
object Chat {
    enum class Route { ASK, ASKX, PUBLIC, CHAT }

    /**
     * Which room this message is addressed to, decided by its leading character, and the message
     * trimmed of it: `?` is [Route.PUBLIC], `!` is [Route.ASKX], `~` is [Route.CHAT]; with no prefix
     * it is [Route.ASK] and the whole trimmed message.
     */
    fun route(message: String): Pair<Route, String> {
        val text = message.trim()
        // Only the first character is checked, so "??x" routes to PUBLIC with text "?x", and an
        // empty message is ASK with empty text.
        return when (text.firstOrNull()) {
            '?' -> Route.PUBLIC to text.drop(1).trim()
            '!' -> Route.ASKX to text.drop(1).trim()
            '~' -> Route.CHAT to text.drop(1).trim()
            else -> Route.ASK to text
        }
    }

}
