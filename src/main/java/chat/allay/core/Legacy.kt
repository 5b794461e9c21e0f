package chat.allay.core

/**
 * Legacy colour codes: `&` in texts the server writes, `§` in what the game reads.
 */
object Legacy {
    /** `&` followed by a colour or format code. */
    private val AMPERSAND = Regex("&([0-9a-fk-orxA-FK-ORX])")

    /** `§` followed by a colour or format code. */
    private val SECTION = Regex("§[0-9a-fk-orxA-FK-ORX]")

    /** [text] with its `&` codes turned into `§` codes. */
    fun color(text: String): String = AMPERSAND.replace(text) { "§" + it.groupValues[1].lowercase() }

    /** [text] without its `§` codes. */
    fun strip(text: String): String = SECTION.replace(text, "")

    /**
     * [template] coloured, with [text] put in place of each `\u0000`. The codes in [text] are not read:
     * `&` stays as written and `§` is dropped, so words from players or the agent can't colour the line.
     */
    fun withText(template: String, text: String): String = color(template).replace("\u0000", text.replace("§", ""))
}
