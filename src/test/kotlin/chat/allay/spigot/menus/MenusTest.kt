package chat.allay.spigot.menus

import chat.allay.core.Legacy
import chat.allay.core.TestPlatform
import chat.allay.spigot.tools.InteractTools
import chat.allay.stubs.server.Host
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.EnchantmentStorageMeta

class MenusTest {
    private val lang = TestPlatform().locales().of(null)
    private var opened: Inventory? = null

    /** A player who only keeps the menu opened for them. */
    private val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Player::class.java)) { _, method, args ->
        when (method.name) {
            "openInventory" -> { opened = args[0] as Inventory; null }
            "getUniqueId" -> ID
            "getLocation" -> Location(null, 0.0, 64.0, 0.0)
            "hashCode" -> 1
            "equals" -> false
            else -> null
        }
    } as Player

    @Test
    fun `the enchantments of the item in hand, marked where it has one or clashes`() {
        val sword = ItemStack(Material.DIAMOND_SWORD).apply { addUnsafeEnchantment(Enchantment.SHARPNESS, 2) }
        EnchantMenu(player, lang, sword).open()

        val menu = opened!!
        assertTrue(menu.holder is EnchantMenu)
        val books = (0 until menu.size).mapNotNull { slot ->
            val meta = menu.getItem(slot)?.itemMeta as? EnchantmentStorageMeta ?: return@mapNotNull null
            meta.storedEnchants.keys.single() to meta.lore.orEmpty()
        }.toMap()
        assertTrue(Enchantment.LOOTING in books)
        assertFalse(Enchantment.PROTECTION in books)
        assertTrue(Legacy.color(lang.text("menus.enchant.has", "level" to 2)) in books.getValue(Enchantment.SHARPNESS))
        assertEquals(listOf(Legacy.color(lang.text("menus.enchant.conflicts"))), books.getValue(Enchantment.SMITE))
    }

    @Test
    fun `a recipe laid out as in the crafting grid, turning through the items an ingredient may be`() {
        RecipeMenu(player, lang, InteractTools.RecipeTarget("torch", Material.TORCH)).open()

        val menu = opened!!
        // The torch: coal or charcoal over a stick, in the grid's first column.
        assertEquals(Material.COAL, menu.getItem(10)?.type)
        assertEquals(Material.STICK, menu.getItem(19)?.type)
        assertEquals(null, menu.getItem(11))
        assertEquals(ItemStack(Material.TORCH, 4), menu.getItem(25))
        (menu.holder as RecipeMenu).tick()
        assertEquals(Material.CHARCOAL, menu.getItem(10)?.type)
    }

    private companion object {
        val ID: UUID = UUID.randomUUID()

        init {
            // The stand-in server makes the menus' inventories and item metas.
            Host(Files.createTempDirectory("allay").toFile(), false)
        }
    }
}
