/*
 * Keeps the dye colour names as one ordered list, white first and black last.
 */
package chat.allay.core.tools

/**
 * The sixteen dye colour names.
 */
internal object Dyes {
    val COLORS = listOf(
        "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
        "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black",
    )
}
