package chat.allay.core.tools

/** One cell of a draft, counted from its corner: [right] of the facing, [up], and [forward] along it. */
data class DraftCell(val right: Int, val up: Int, val forward: Int)
