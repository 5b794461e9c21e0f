/*
 * Checks Catalog lookups over two vanilla items and one custom entry. GameNames gets a temporary
 * folder, a version and a function that returns the name table for a language code, with German
 * for de_de and English otherwise.
 */
package chat.allay.core.tools

import java.nio.file.Files
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CatalogTest {
    private val names = GameNames(Files.createTempDirectory("names").toFile(), "1.21", Logger.getLogger("test")) { code ->
        when (code) {
            "de_de" -> mapOf("item.minecraft.oak_planks" to "Eichenholzbretter", "item.minecraft.oak_log" to "Eichenstamm")
            else -> mapOf("item.minecraft.oak_planks" to "Oak Planks", "item.minecraft.oak_log" to "Oak Log")
        }
    }
    private val catalog = Catalog(listOf(
        Catalog.Entry("oak_planks", Catalog.Kind.ITEM, listOf("item.minecraft.oak_planks"), source = "minecraft"),
        Catalog.Entry("oak_log", Catalog.Kind.ITEM, listOf("item.minecraft.oak_log"), source = "minecraft"),
        Catalog.Entry("ruby", Catalog.Kind.CUSTOM, titles = mapOf("en_us" to "Ruby"), source = "Gems"),
    ), names)

    @Test
    fun `resolves an id and a name in the player's language or English`() {
        // The namespace prefix and letter case are ignored when matching an id.
        assertEquals("oak_log", catalog.resolve("minecraft:Oak_Log", null)?.id)
        // The German name matches for a de_de player, and the English name still matches for them
        // too.
        assertEquals("oak_planks", catalog.resolve("eichenholzbretter", "de_de")?.id)
        assertEquals("oak_planks", catalog.resolve("Oak Planks", "de_de")?.id)
        // Limiting kinds to ITEM leaves out the CUSTOM ruby.
        assertNull(catalog.resolve("ruby", null, setOf(Catalog.Kind.ITEM)))
    }

    @Test
    fun `a miss names the close ones`() {
        // A near miss lists close ids, each with its English name.
        assertEquals("no item called oak plank; close ones: oak_planks (Oak Planks)", catalog.missing("oak plank", null))
    }
}
