package chat.allay.core

/**
 * Which plural form to pick, for the few plural rules the locales need.
 */
object Plurals {

    /**
     * Which of [forms] [n] picks in [code]: with the full tag or the bare language.
     * Two-category languages use forms 0 and 1; Russian, Ukrainian and Belarusian use one, few, many.
     * An index past the end falls back to the last form.
     */
    fun pick(code: String, n: Long, forms: List<String>): String {
        if (forms.isEmpty()) return ""

        // "pt_BR" becomes "pt". A code without '_' is used whole.
        val language = code.substringBefore('_')

        val index = when (language) {
            "ru", "uk", "be" -> {
                val mod10 = n % 10
                val mod100 = n % 100
                when {
                    // 21 → 0, 11 → 2, 22 → 1, 12 → 2, 5 → 2. A negative n keeps its sign under %,
                    // so -1 gives mod10 of -1 and takes form 2.
                    mod10 == 1L && mod100 != 11L -> 0
                    mod10 in 2..4 && mod100 !in 12..14 -> 1
                    else -> 2
                }
            }

            // 0 and 1 both take the singular
            "fr", "pt" -> if (n == 0L || n == 1L) 0 else 1

            else -> if (n == 1L) 0 else 1
        }
        return forms[index.coerceAtMost(forms.lastIndex)]
    }
}
