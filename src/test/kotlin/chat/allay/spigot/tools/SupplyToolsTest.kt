/*
 * Runs the supply tools through Stage.run, with a player name and position of its own in each
 * test, and checks the JSON they answer. It covers where an item lies in the inventory and nearby
 * containers, which containers are near and what they hold, the brewing items carried, the steps
 * toward a potion, and the villagers trading an item. The recipe and villager tools are also
 * checked for the one menu button each adds to the ToolContext, and unknown names for a ToolError.
 */
package chat.allay.spigot.tools

import chat.allay.core.tools.Button
import chat.allay.core.tools.ToolError
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Container
import org.bukkit.entity.Villager
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.MerchantRecipe
import org.bukkit.inventory.meta.PotionMeta
import org.bukkit.potion.PotionType

class SupplyToolsTest {
    @Test
    fun `an item is found in the inventory and the chests around, and an unknown one is refused`() {
        val sue = Stage.player("Sue1", 2000)
        sue.inventory.addItem(ItemStack(Material.DIAMOND, 2))
        // At x 2003, three past the 2000 given to the player, matching the expected distance 3.
        chest(Material.CHEST, 2003).addItem(ItemStack(Material.DIAMOND, 5))
        val places = Stage.run("find_item", sue, """{"item": "diamond"}""")["places"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("inventory", "2", "chest", "5", "3"),
            listOf(places[0].at("in"), places[0].at("count"), places[1].at("in"), places[1].at("count"), places[1].at("distance")))
        // "flubber" names no item, so the test expects a throw rather than an empty list.
        assertFailsWith<ToolError> { Stage.run("find_item", sue, """{"item": "flubber"}""") }
    }

    @Test
    fun `the containers around are listed nearest first with what they hold`() {
        val sue = Stage.player("Sue2", 2100)
        // The chest 2 blocks off is expected before the barrel 5 off, and the barrel is listed
        // though empty. The size is checked as an Int, unlike the string values beside it.
        chest(Material.CHEST, 2102).addItem(ItemStack(Material.COBBLESTONE, 3))
        chest(Material.BARREL, 2105)
        val found = Stage.run("scan_nearby_containers", sue)["containers"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("chest", "3", "barrel", 2),
            listOf(found[0].at("in"), found[0].at("items", "cobblestone"), found[1].at("in"), found.size))
    }

    @Test
    fun `the brewing items at hand are the bottles and what brews`() {
        val sue = Stage.player("Sue3", 2200)
        // The test expects the two water potions under bottles as water_bottle, the glass bottle
        // with the ingredients under items, and the dirt in neither.
        sue.inventory.addItem(water(), water(), ItemStack(Material.NETHER_WART), ItemStack(Material.SUGAR, 3),
            ItemStack(Material.GLASS_BOTTLE), ItemStack(Material.DIRT))
        val items = Stage.run("get_brewing_items", sue)
        assertEquals(JsonObject(mapOf("water_bottle" to JsonPrimitive(2))), items["bottles"])
        assertEquals(JsonObject(mapOf("glass_bottle" to 1, "nether_wart" to 1, "sugar" to 3).mapValues { JsonPrimitive(it.value) }),
            items["items"])
    }

    @Test
    fun `a brewing recipe is the way from water with its button, and an unknown potion is refused`() {
        val context = ToolContext(Stage.player("Sue4", 2300), Stage.features)
        // Swiftness is expected as two additions to water: nether wart, then sugar.
        val steps = Stage.run("get_brewing_recipe", context, """{"potion": "swiftness"}""")["steps"]!!.jsonArray
        assertEquals(listOf("nether_wart", "sugar"), steps.map { it.jsonObject.at("add") })
        assertEquals(listOf<Button>(Button.Brewing(context.lang.text("menus.brewing.title"), "swiftness")), context.buttons)
        assertFailsWith<ToolError> { Stage.run("get_brewing_recipe", context, """{"potion": "flubber"}""") }
    }

    @Test
    fun `the villagers around are listed with the trades for an item, with their button`() {
        // One emerald for 20 wheat, with 0 of 12 uses spent.
        val offer = MerchantRecipe(ItemStack(Material.EMERALD), 0, 12).apply { addIngredient(ItemStack(Material.WHEAT, 20)) }
        // A dynamic Proxy for Villager that answers the five named methods from the map and null
        // for any other.
        val farmer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Villager::class.java)) { _, method, _ ->
            mapOf("getRecipes" to listOf(offer), "getProfession" to Villager.Profession.FARMER, "getVillagerLevel" to 2,
                "getLocation" to Location(Stage.world, 2403.5, 64.0, 0.5), "isValid" to true)[method.name]
        }
        // The player's getNearbyEntities is swapped for one returning the farmer alone.
        val context = ToolContext(Stage.player("Sue5", 2400).but("getNearbyEntities" to { listOf(farmer) }), Stage.features)
        val found = Stage.run("find_villagers", context, """{"item": "wheat"}""")
        assertEquals(listOf("farmer", "2", "3", "emerald", "wheat", "20"), listOf(found.at("villagers", "0", "profession"),
            found.at("villagers", "0", "level"), found.at("villagers", "0", "distance"), found.at("villagers", "0", "trades", "0", "gives", "id"),
            found.at("villagers", "0", "trades", "0", "wants", "0", "id"), found.at("villagers", "0", "trades", "0", "wants", "0", "count")))
        assertEquals(listOf<Button>(Button.Villagers(context.lang.text("menus.villagers.title"), "wheat")), context.buttons)
        // No trade of the farmer involves diamond, so the list is empty.
        assertEquals(0, Stage.run("find_villagers", context, """{"item": "diamond"}""")["villagers"]!!.jsonArray.size)
    }

    /** The inventory of a new container of [type] at [x] 64 0. */
    private fun chest(type: Material, x: Int) = (Stage.place(type, x, 64, 0).state as Container).inventory

    /**
     * Bukkit's itemMeta gives a copy, so the changed meta is set back on the stack.
     */
    private fun water() = ItemStack(Material.POTION).also {
        it.itemMeta = (it.itemMeta as PotionMeta).apply { basePotionType = PotionType.WATER }
    }
}
