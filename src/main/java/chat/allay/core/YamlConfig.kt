package chat.allay.core

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader

/**
 * A read-only view over a parsed YAML config, with a fallback table.
 *
 * @param root the document parsed from the config
 * @param defaults values some reads fall back to when [root] omits a key
 */
class YamlConfig(
    private val root: Map<String, Any?>,
    private val defaults: Map<String, Any?> = emptyMap(),
) {

    /** Top-level keys of [root] (not the defaults). */
    val keys: Set<String> get() = root.keys

    /** Raw value at [path] (dot-separated) in [root]. */
    operator fun get(path: String): Any? = lookup(root, path)

    /** String at [path], or [default] when absent. */
    fun string(path: String, default: String): String = get(path)?.toString() ?: default

    /** String at [path]; the defaults fill in when [root] omits it, `null` when none does. */
    fun string(path: String): String? = (get(path) ?: lookup(defaults, path))?.toString()

    /** Int at [path], or [default]. */
    fun int(path: String, default: Int): Int = (get(path) as? Number)?.toInt() ?: default

    /** Double at [path], or [default]. */
    fun double(path: String, default: Double): Double = (get(path) as? Number)?.toDouble() ?: default

    /** Boolean at [path], or [default]. */
    fun boolean(path: String, default: Boolean): Boolean = (get(path) as? Boolean) ?: default

    /** Scalar entries of the list at [path] as strings, in order; the defaults can supply the list. */
    fun strings(path: String): List<String> {
        val list = (get(path) as? List<*>)
            ?: (lookup(defaults, path) as? List<*>)
            ?: return emptyList()
        // Nulls, nested lists and maps are dropped rather than stringified.
        return list.filter { it is String || it is Number || it is Boolean || it is Char }
            .map { it.toString() }
    }

    /**
     * Sub-view of the map at [path], carrying the defaults at the same path. `null` when [root]
     * has a non-map value there, or has nothing there and neither do the defaults.
     */
    fun section(path: String): YamlConfig? {
        val d = (lookup(defaults, path) as? Map<String, Any?>) ?: emptyMap()
        return when (val node = get(path)) {
            // With no value in [root], a map in the defaults still yields a section whose own
            // document is empty.
            null -> if (lookup(defaults, path) is Map<*, *>) YamlConfig(emptyMap(), d) else null
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") YamlConfig(node as Map<String, Any?>, d)
            else -> null
        }
    }

    /** Every leaf of [root] as "dot.joined.key" → string, lists as lists of strings. */
    fun flatten(): Map<String, Any> {
        return buildMap<String, Any> { flatten("", root, this) }
    }

    private fun flatten(prefix: String, map: Map<String, Any?>, out: MutableMap<String, Any>) {
        for ((key, value) in map) {
            val full = "$prefix$key"
            when (value) {
                // Null leaves are left out, so they are missing from the flattened map rather than
                // mapped to null.
                null -> {}
                is Map<*, *> -> @Suppress("UNCHECKED_CAST") flatten("$full.", value as Map<String, Any?>, out)
                is List<*> -> out[full] = value.map { it.toString() }
                else -> out[full] = value.toString()
            }
        }
    }

    companion object {

        /** SnakeYAML loader with the alias and code-point limits lifted and nesting capped at 100 levels. */
        private fun yaml(): Yaml = Yaml(
            LoaderOptions().apply {
                // Alias and size limits are lifted, but documents nested deeper than 100 levels
                // fail to load.
                maxAliasesForCollections = Int.MAX_VALUE
                codePointLimit = Int.MAX_VALUE
                nestingDepthLimit = 100
            },
        )

        /** Parses a YAML document into the top-level [Map]. */
        fun parse(reader: Reader): Map<String, Any?> = normalize(yaml().load(reader))

        /** Parses a YAML document into the top-level [Map]. */
        fun parse(text: String): Map<String, Any?> = parse(StringReader(text))

        /** Reads and parses a UTF-8 config file from disk. */
        fun read(file: File): YamlConfig =
            YamlConfig(InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { parse(it) })

        /**
         * Splits dotted keys into nested maps, so `a.b: x` and `a: {b: x}` end up the same shape.
         * Anything that is not a map yields an empty map.
         */
        @Suppress("UNCHECKED_CAST")
        private fun normalize(value: Any?): Map<String, Any?> {
            // A document whose top level is not a map, or that is empty, gives an empty config
            // rather than an error.
            val source = value as? Map<Any?, Any?> ?: return emptyMap()
            val out = linkedMapOf<String, Any?>()
            for ((k, v) in source) {
                // Non-string keys are split by their text too, so a YAML key 1.5 becomes the path
                // ["1", "5"].
                val path = k.toString().split('.')
                val leaf = if (v is Map<*, *>) normalize(v) else v
                // Keys are applied in document order and the later one wins. After `a: 1`, the key
                // `a.b: 2` replaces the scalar with a map. A later `a: {...}` replaces everything
                // built under `a`.
                put(out, path, leaf)
            }
            return out
        }

        private fun put(out: LinkedHashMap<String, Any?>, path: List<String>, value: Any?) {
            if (path.size == 1) {
                out[path[0]] = value
                return
            }
            @Suppress("UNCHECKED_CAST")
            val child = (out[path[0]] as? LinkedHashMap<String, Any?>) ?: LinkedHashMap<String, Any?>().also { out[path[0]] = it }
            put(child, path.drop(1), value)
        }

        private fun lookup(map: Map<String, Any?>, path: String): Any? {
            var node: Any? = map
            for (part in path.split('.')) {
                // A key present with a null value counts as absent, so the defaults can fill it
                // in.
                node = (node as? Map<*, *>)?.get(part) ?: return null
            }
            return node
        }
    }
}
