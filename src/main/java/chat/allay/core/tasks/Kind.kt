package chat.allay.core.tasks

import chat.allay.core.tools.ToolError

/**
 * What a sub-agent was raised to do, with the word it goes by on the wire.
 */
enum class Kind(
    val wire: String,
) {
    /**
     * Entries are matched on their wire word, not on the enum name, so changing a wire word
     * changes what callers must send.
     */
    CHESTS("chests"),
    FURNACES("furnaces"),
    BREWING("brewing"),
    CRAFTING("crafting"),
    BUILDING("building"),
    ;

    /** Only [BUILDING] is solo. */
    val solo: Boolean get() = this == BUILDING

    /**
     * A null or unmatched name throws a ToolError that lists every wire word.
     */
    companion object {
        /** Matches [name], trimmed and ignoring case, against each kind's wire word. */
        fun parse(name: String?): Kind = Kind.entries.firstOrNull { it.wire.equals(name?.trim(), ignoreCase = true) }
            ?: throw ToolError("kind must be one of ${Kind.entries.joinToString { it.wire }}")
    }
}
