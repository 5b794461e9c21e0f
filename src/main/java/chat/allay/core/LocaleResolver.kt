package chat.allay.core

/** Picks a locale from the configured sources in order; the first that yields an available code wins. */
class LocaleResolver(private val settings: Config.Locales, private val available: Set<String>) {
    /** country -> locale, the first configured mapping for a country kept */
    private val byCountry: Map<String, String> = buildMap {
        // Countries are upper-cased here and on lookup. A country listed under two locales keeps
        // the first.
        settings.countries.forEach { (code, countries) ->
            countries.forEach { putIfAbsent(it.uppercase(), normalize(code)) }
        }
    }

    fun resolve(country: String?, client: String?): String? = explain(country, client)?.first

    /** Which one resolved, and from where */
    fun explain(country: String?, client: String?): Pair<String, String>? {
        // The order of the sources decides priority. Unknown source names and codes that are not
        // available fall through to the next source.
        for (source in settings.sources) {
            val code = when (source) {
                "ip" -> country?.let { byCountry[it.uppercase()] }
                "client" -> client?.let(::fromClient)
                else -> null
            }

            if (code != null && code in available) return code to source
        }

        return null
    }

    /** The client's full locale if available, else its language part if available, else `null`. */
    private fun fromClient(locale: String): String? {
        // "en-US" becomes "en_us". If only "en" is available, it resolves to "en".
        val full = normalize(locale)
        val language = full.substringBefore('_') // en_US -> en, ru_RU -> ru
        return when {
            full in available -> full
            language in available -> language
            else -> null
        }
    }

    companion object {
        /** A locale code trimmed, in lower case, with underscores instead of dashes. */
        fun normalize(code: String): String = code.trim().lowercase().replace('-', '_')
    }
}
