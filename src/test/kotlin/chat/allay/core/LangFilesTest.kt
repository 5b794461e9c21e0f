package chat.allay.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

class LangFilesTest {
    private fun read(code: String): Map<String, Any> =
        javaClass.getResourceAsStream("/lang/$code.yml")?.reader()?.use(Texts::read) ?: fail("no lang/$code.yml")

    /** Each placeholder's name in [value], with its count of plural forms (0 for a plain one), as Lang reads them. */
    private fun placeholders(value: Any): List<Pair<String, Int>> =
        Regex("""\{(\w+)((?:\|[^|{}]*)*)}|\{(papi:[^{}\s]+)}""")
            .findAll(if (value is List<*>) value.joinToString("\n") else value.toString())
            .map { (it.groups[1] ?: it.groups[3])!!.value to it.groupValues[2].count { c -> c == '|' } }.toList()

    @Test
    fun `each bundled translation has every English key, in order, with the same placeholders and its number of plural forms`() {
        val en = read("en")
        for (code in Texts.BUNDLED - "en") {
            val texts = read(code)
            assertEquals(en.keys.toList(), texts.keys.toList(), "the keys of lang/$code.yml")
            // As many forms as Plurals tells apart for the language: 2 in German, 3 in Russian.
            val forms = (0L..100L).map { Plurals.pick(code, it, listOf("0", "1", "2")) }.toSet().size
            for ((key, english) in en) {
                val wanted = placeholders(english)
                val found = placeholders(texts.getValue(key))
                assertEquals(wanted.map { it.first }.toSet(), found.map { it.first }.toSet(), "$code: $key")
                for ((name, n) in found) assertTrue(n == 0 || n == forms, "$code: $key: {$name} has $n plural forms, not $forms")
            }
        }
    }
}
