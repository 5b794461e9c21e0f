package chat.allay.core.tools

/**
 * Dimension names as the tools accept them.
 */
object Dimensions {

    /** The dimension ids [parse] accepts. */
    val IDS = setOf("overworld", "the_nether", "the_end")

    /** [name] trimmed, lower-cased and without a `minecraft:` prefix, with common aliases mapped to
     *  their dimension id; null for a null or blank name. */
    fun normalize(name: String?): String? = when (val key = name?.trim()?.lowercase()?.removePrefix("minecraft:")) {
        "overworld", "normal", "world" -> "overworld"
        "the_nether", "nether" -> "the_nether"
        "the_end", "end" -> "the_end"
        "" -> null
        // Null and blank names both give null. Other unknown text is returned normalized for parse
        // to reject. For example, " Minecraft:Nether " becomes "the_nether".
        null -> null
        else -> key
    }

    /** [name] as one of [IDS], or a [ToolError] the model can read. */
    fun parse(name: String): String =
        normalize(name)?.takeIf { it in IDS }
            ?: throw ToolError("dimension must be overworld, the_nether, or the_end")
}
