/*
 * Checks Brewing.chain, which finds the reagents leading from water to a wanted bottle through a
 * list of brews. The list holds three hand-built brews plus one parsed from recipe JSON whose base
 * is a potion, whose reagent is gunpowder and whose result is a splash potion.
 */
package chat.allay.core.tools

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BrewingTest {
    private val awkward = Brewing.Bottle("potion", "awkward")
    private val vision = Brewing.Bottle("potion", "night_vision")
    private val brews = listOf(
        Brewing.Brew(vision, "fermented_spider_eye", Brewing.Bottle("potion", "invisibility")),
        Brewing.Brew(awkward, "golden_carrot", vision),
        Brewing.Brew(Brewing.WATER, "nether_wart", awkward),
    ) + Brewing.parse("""{"type":"minecraft:brewing","base":{"item":"minecraft:potion"},"reagent":"minecraft:gunpowder","result":{"item":"minecraft:splash_potion"}}""")

    @Test
    fun `a chain runs from water`() {
        // Splash night vision traces back as water to awkward by nether_wart, then to night_vision
        // by golden_carrot, then to splash by gunpowder, listed from water onward.
        assertEquals(listOf("nether_wart", "golden_carrot", "gunpowder"),
            Brewing.chain(brews, Brewing.Bottle("splash_potion", "night_vision"))?.map { it.reagent })
        // Water itself needs no step, so the result is an empty list; an unreachable potion gives
        // null instead.
        assertEquals(emptyList(), Brewing.chain(brews, Brewing.WATER))
    }

    @Test
    fun `a potion no brew makes has no chain`() {
        assertNull(Brewing.chain(brews, Brewing.Bottle("potion", "swiftness")))
    }
}
