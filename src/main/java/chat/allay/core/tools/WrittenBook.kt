package chat.allay.core.tools

/** A book Allay wrote for a player, kept in [Books]. */
data class WrittenBook(val id: String, val title: String, val pages: List<String>)
