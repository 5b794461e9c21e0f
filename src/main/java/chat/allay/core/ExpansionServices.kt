package chat.allay.core

import chat.allay.expansion.v2.Expansion
import java.lang.reflect.Modifier

/**
 * The [Expansion] SPI: an expansion ships a file listing its [Expansion] classes, and the loader
 * reads those files to find the classes, loads them, and makes their instances.
 *
 * Everything the loader needs is in here: the location of that file, the read that gathers every
 * such file on the classpath, and the step that turns a named class into a working [Expansion].
 */
object ExpansionServices {
    /** Where the SPI file lives, by the standard `META-INF/services` convention. */
    const val FILE = "META-INF/services/chat.allay.expansion.v2.Expansion"

    /** One found expansion: the declared class [name] and the result of instantiating it. */
    class Found(val name: String, val expansion: Result<Expansion>)

    /**
     * Reads every [FILE] on the chosen [loader]'s classpath, loads each listed class by name, and
     * instantiates the expansions among them.
     *
     * [own] decides which of the found classes this read should keep. Classes are loaded without
     * being initialized, so a class [own] rejects is never initialized and never counted.
     * The default takes everything.
     *
     * A class that throws while loading or instantiating is reported as a failure in its place
     * without stopping the rest, so one bad class can't take the others down.
     */
    fun find(loader: ClassLoader, own: (Class<*>) -> Boolean = { true }): List<Found> =
        loader.getResources(FILE).toList()
            .flatMap { url ->
                url.openStream().bufferedReader().use { it.readLines() }
            }
            // `#` opens an end-of-line comment; drop it and any leftover whitespace.
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .mapNotNull { name ->
                val type = runCatching { Class.forName(name, false, loader) }
                    .getOrElse { return@mapNotNull Found(name, Result.failure(it)) }
                // A rejected class gets no entry at all, not even a failure, because loading with
                // initialize=false ran none of its static code.
                if (!own(type)) return@mapNotNull null
                Found(name, runCatching { instance(type) })
            }

    private fun instance(type: Class<*>): Expansion {
        // A listed class that isn't an Expansion throws here, and the runCatching in find turns
        // that into a failed Found.
        require(Expansion::class.java.isAssignableFrom(type)) { "${type.name} doesn't extend Expansion" }
        // A Kotlin `object` keeps its single instance in a static INSTANCE field, so use that
        // same instance rather than building a second copy; otherwise fall back to the constructor.
        val single = type.declaredFields.firstOrNull {
            // Matching the field's type to the class itself picks the object's own INSTANCE, not
            // some other static field with the same name.
            it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) && it.type == type
        }
        val made = when {
            // Reading the static field is what first initializes the class. If the field holds
            // null, the public no-arg constructor is used instead.
            single != null -> single.apply { isAccessible = true }.get(null) ?: type.getConstructor().newInstance()
            else -> type.getConstructor().newInstance()
        }
        return made as Expansion
    }
}
