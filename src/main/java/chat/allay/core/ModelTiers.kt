package chat.allay.core

/** Models by tier, in the order of the config's models section. */
class ModelTiers(val models: Map<String, String>) {
    /** The model of the first tier the player holds, an operator getting the first tier. Or `null` if none applies. */
    fun of(operator: Boolean, holds: (String) -> Boolean): String? =
        models.entries.firstOrNull { (rank, _) -> operator || holds(rank) }?.value

    companion object {
        fun parse(config: YamlConfig): ModelTiers {
            val models = config.section("models") ?: return ModelTiers(emptyMap())

            // Tier names are lower-cased. A tier with a blank model is dropped, so it is never
            // chosen.
            return ModelTiers(models.keys.associate { it.lowercase() to (models.string(it)?.trim() ?: "") }
                .filterValues(String::isNotEmpty))
        }
    }
}
