/*
 * Exercises YamlConfig: parsing text into a map, flattening dotted and nested keys into one shape,
 * and falling back on a second defaults config. It also covers typed reads with their own
 * fallback, sections, and reading lists as strings.
 */
package chat.allay.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class YamlConfigTest {
    /**
     * Defaults with server, quota and locales sections; each test lays its own document over them.
     */
    private val defaults = YamlConfig.parse(
        """
        server: {url: "https://gateway", retries: 3}
        quota: {monthly_usd: 5.0}
        locales: {default: en, enabled: [en, de]}
        """.trimIndent(),
    )

    @Test
    fun `dotted keys and nested maps give one shape, the later key winning`() {
        val config = YamlConfig(YamlConfig.parse("a: 1\na.b: 2\nc: {d: x}\nc.e: y"))
        // The scalar "a: 1" is gone because the later "a.b" turns a into a map, while c's nested
        // key and dotted key merge.
        assertEquals(mapOf("a.b" to "2", "c.d" to "x", "c.e" to "y"), config.flatten())
    }

    @Test
    fun `the defaults fill a missing or null key for strings and lists, not for typed reads`() {
        val config = YamlConfig(YamlConfig.parse("server: {url: null}\nquota: {}"), defaults)
        assertEquals("https://gateway", config.string("server.url"))
        assertEquals(listOf("en", "de"), config.strings("locales.enabled"))
        // Typed reads skip the defaults, so the default retries of 3 is ignored and the given 1 is
        // returned; a string read with its own fallback likewise returns "plain".
        assertEquals(1, config.int("server.retries", 1))
        assertEquals("plain", config.string("server.url", "plain"))
        assertNull(config.string("server.token"))
    }

    @Test
    fun `a section carries the defaults under its path and needs a map on one side`() {
        val config = YamlConfig(YamlConfig.parse("server: {token: t}\nquota: 7"), defaults)
        val server = config.section("server")!!
        assertEquals("t" to "https://gateway", server.string("token") to server.string("url"))
        // locales exists only in the defaults, yet it still yields a section, whose own key set is
        // empty.
        assertEquals(setOf<String>(), config.section("locales")!!.keys)
        // quota is the scalar 7 here, so there is no section even though the defaults hold quota
        // as a map.
        assertNull(config.section("quota"))
        assertNull(config.section("missing"))
    }

    @Test
    fun `typed reads fall back on a value of another type, and lists keep only scalars`() {
        val config = YamlConfig(YamlConfig.parse("n: many\nx: 2.5\nlist: [a, 1, null, [b], true]"))
        // "many" is not a number, so 4 is returned; 2.5 is cut to 2; in the list, null and the
        // nested list are dropped, while 1 and true become strings.
        assertEquals(4, config.int("n", 4))
        assertEquals(2, config.int("x", 0))
        assertEquals(listOf("a", "1", "true"), config.strings("list"))
    }

    @Test
    fun `a document that is not a map is an empty config`() {
        // A top-level list and an empty document both parse to an empty map.
        assertEquals(emptyMap(), YamlConfig.parse("- a\n- b"))
        assertEquals(emptyMap(), YamlConfig.parse(""))
    }
}
