package chat.allay.core

/**
 * The texts of one language.
 */
class Lang(
	val code: String,
	private val texts: Texts,
	private val external: ((String) -> String?)? = null,
) {

	/**
	 * The same language, with [resolve] filling `{papi:…}` placeholders; `null` leaves them empty.
	 */
	fun about(resolve: ((String) -> String?)?): Lang = Lang(code, texts, resolve)

	/** The text under `key` with `{placeholder}`s filled in; the key itself if missing. */
	fun text(key: String, vararg values: Pair<String, Any?>): String {
		// A list value is joined with newlines into one template.
		val raw = texts.raw(code, key) ?: return key
		val template = when (raw) {
			is String -> raw
			else -> (raw as List<*>).joinToString("\n")
		}
		return fill(template, values.toMap())
	}

	/** The list under `key` (a single entry becomes a one-item list); empty if missing. */
	fun list(key: String): List<String> = when (val raw = texts.raw(code, key)) {
		is List<*> -> raw.map { it.toString() }
		is String -> listOf(raw)
		else -> emptyList()
	}

	/** Is there anything under `key`? */
	fun has(key: String): Boolean = texts.raw(code, key) != null

	/**
	 * The one of [forms] this language uses for [n], picked by [Plurals].
	 */
	fun plural(n: Long, forms: List<String>): String = Plurals.pick(code, n, forms)

	private fun fill(template: String, values: Map<String, Any?>): String =
		PLACEHOLDER.replace(template) { m ->
			// `{papi:…}` goes to [external]; `{name}` and `{name|forms}` to [values].
			val papi = m.groups[3]
			// With no external resolver, `{papi:…}` becomes an empty string.
			if (papi != null) return@replace external?.invoke(papi.value) ?: ""

			val name = m.groupValues[1]
			// An unknown name stays in the text as written.
			val value = values[name] ?: return@replace m.value
			val forms = m.groupValues[2]
			// The count is a Number's long value, else the value parsed as text, else 0;
			// "{n|apple|apples}" gives forms ["apple", "apples"].
			if (forms.isEmpty()) value.toString()
			else plural(
				(value as? Number)?.toLong() ?: value.toString().toLongOrNull() ?: 0,
				forms.removePrefix("|").split('|'),
			)
		}

	private companion object {
		/**
		 * Group 1 is the name, group 2 the forms (each starting with |), and group 3 a papi key
		 * with no braces or whitespace.
		 */
		private val PLACEHOLDER = Regex("""\{(\w+)((?:\|[^|{}]*)*)}|\{papi:([^{}\s]+)}""")
	}
}
