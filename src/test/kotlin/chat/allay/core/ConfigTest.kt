/*
 * Checks that Config reads a server file layered over the bundled config.yml, so absent keys fall
 * back to the bundled values and present ones override them.
 */
package chat.allay.core

import chat.allay.core.tasks.Kind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConfigTest {
    private val bundled = javaClass.getResourceAsStream("/config.yml")!!.reader().use(YamlConfig::parse)

    /**
     * Each test parses its YAML as the file, with the bundled resource as the fallback.
     */
    private fun config(yaml: String) = Config(YamlConfig(YamlConfig.parse(yaml), bundled))

    @Test
    fun `a file without keys takes every value from the bundled config`() {
        val config = config("")
        assertEquals("http://127.0.0.1:8787", config.server.url)
        assertFalse(config.provider.byok)
        assertEquals(120L, config.http.readTimeout)
        assertEquals(listOf("ip", "client"), config.locales.sources)
        assertEquals("ENTITY_ALLAY_ITEM_GIVEN", config.ui.successSound.name)
        assertTrue(config.tools.enabled("point_to"))
        assertTrue(config.automation.on(Kind.BREWING))
        assertTrue("op" in config.blockedCommands)
    }

    @Test
    fun `keys in the file win and the keys it leaves out keep their defaults`() {
        val config = config(
            """
            provider: {mode: BYOK}
            http: {call_timeout: 5}
            tools: {disabled: [Point_To]}
            automation.kinds.brewing: false
            ui.particles.type: ""
            """.trimIndent(),
        )
        assertTrue(config.provider.byok)
        assertEquals(5L, config.http.callTimeout)
        // call_timeout was set in the same http block, yet connect_timeout still comes from the
        // bundled file, so the fallback works per key, not per section.
        assertEquals(10L, config.http.connectTimeout)
        // The disabled list said Point_To, so tool names match regardless of case.
        assertFalse(config.tools.enabled("point_to"))
        assertFalse(config.automation.on(Kind.BREWING))
        assertTrue(config.automation.on(Kind.CHESTS))
        // An empty particle type reads as null.
        assertEquals(null, config.ui.particleType)
    }
}
