package chat.allay.core.tools

/** Structure names as players say them. */
object Structures {
    /** Names players use for structures the game keys otherwise; a key ending in `_` stands for all keys starting with it. */
    private val ALIASES = mapOf(
        "village" to listOf("village_"), "temple" to listOf("desert_pyramid", "jungle_pyramid"),
        "pyramid" to listOf("desert_pyramid"), "nether_fortress" to listOf("fortress"), "bastion" to listOf("bastion_remnant"),
        "witch_hut" to listOf("swamp_hut"), "ocean_monument" to listOf("monument"), "woodland_mansion" to listOf("mansion"),
        "portal" to listOf("ruined_portal"), "city" to listOf("ancient_city"), "outpost" to listOf("pillager_outpost"),
        "igloo" to listOf("igloo"), "trial" to listOf("trial_chambers"),
    )

    /** The structure keys [wanted] means: the key itself, an alias's keys, else the keys containing it. */
    fun match(wanted: String, keys: Set<String>): List<String> {
        val name = Names.normalize(wanted)
        if (name in keys) return listOf(name)
        ALIASES[name]?.flatMap { alias ->
            if (alias.endsWith("_")) keys.filter { it.startsWith(alias) } else listOfNotNull(alias.takeIf { it in keys })
        }?.takeIf { it.isNotEmpty() }?.let { return it.sorted() }
        val family = keys.filter { it.startsWith("${name}_") || it.endsWith("_$name") }
        if (family.isNotEmpty()) return family.sorted()
        return keys.filter { name.length >= 3 && name in it }.sorted()
    }

    /** "no structure called X; close ones: …". */
    fun missing(wanted: String, keys: Set<String>): String = Names.missing(wanted, keys.sorted(), "structure")
}
