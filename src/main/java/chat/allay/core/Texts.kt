package chat.allay.core

import java.io.File
import java.io.Reader

/**
 * The players' texts, per language code, each a flat map of keys to values.
 */
class Texts(
    /** Code → flat key map. */
    private val languages: Map<String, Map<String, Any?>>,
    default: String,
) {

    /** The languages that exist as translations. */
    val codes: Set<String> get() = languages.keys

    /**
     * The server's language; [FALLBACK] if the given code is missing. A key missing in a translation
     * falls back to it, then to [FALLBACK].
     */
    val default: String = if (languages.containsKey(default)) default else FALLBACK

    /** A view onto one language code; unknown or missing codes use [default]. */
    fun lang(code: String?): Lang = Lang(if (code != null && languages.containsKey(code)) code else default, this)

    /** Resolves the key: the translation's own value, then the server default, then [FALLBACK]. */
    fun raw(code: String, key: String): Any? =
        languages[code]?.get(key)
            ?: languages[default]?.get(key)
            ?: languages[FALLBACK]?.get(key)

    companion object {
        // The default code falls back to this even when no translation for it is loaded. In that
        // case raw yields null for a key missing from both the player's and the default language.
        // A null value is treated the same as a missing key.
        const val FALLBACK = "en"

        /** The translations shipped in the plugin. */
        val BUNDLED = listOf("en", "ru", "es", "pt", "de")

        /** Reads a messages file and flattens it into one key map. */
        fun read(reader: Reader): Map<String, Any> = YamlConfig(YamlConfig.parse(reader)).flatten()

        /** The file-based overload of [read]. */
        fun read(file: File): Map<String, Any> = YamlConfig.read(file).flatten()
    }
}
