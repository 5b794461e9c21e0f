/*
 * Opens each menu and reads the inventory it builds slot by slot, nine slots to a row. The
 * enchantment and recipe tests use a Proxy Player that only records the inventory handed to
 * openInventory. The brewing, anvil and zone tests use Stage players and read
 * openInventory.topInventory. Expected texts are built from the same lang the menus use and passed
 * through Legacy.color, so the assertions follow the locale files rather than fixed strings.
 */
package chat.allay.spigot.menus

import chat.allay.core.Legacy
import chat.allay.core.TestPlatform
import chat.allay.core.tools.TimeZones
import chat.allay.spigot.GameClicks
import chat.allay.spigot.tools.InteractTools
import chat.allay.spigot.tools.Stage
import chat.allay.stubs.server.Host
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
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
import org.bukkit.inventory.meta.PotionMeta
import org.bukkit.potion.PotionType

class MenusTest {
    private val lang = TestPlatform().locales().of(null)
    /**
     * opened holds the last inventory the proxy player was asked to open. That player answers
     * every other call with null, gives the constant hash 1 and is never equal to anything.
     */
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
        // Maps each stored enchantment to its book's lore. Slots without an EnchantmentStorageMeta
        // are skipped, and single fails the test if a book stores more than one enchantment.
        val books = (0 until menu.size).mapNotNull { slot ->
            val meta = menu.getItem(slot)?.itemMeta as? EnchantmentStorageMeta ?: return@mapNotNull null
            meta.storedEnchants.keys.single() to meta.lore.orEmpty()
        }.toMap()
        // Looting can go on a sword and protection cannot, so only enchantments that apply to the
        // item are offered.
        assertTrue(Enchantment.LOOTING in books)
        assertFalse(Enchantment.PROTECTION in books)
        // Sharpness is already on the sword at level 2, so its book's lore includes the has line
        // with that level.
        assertTrue(Legacy.color(lang.text("menus.enchant.has", "level" to 2)) in books.getValue(Enchantment.SHARPNESS))
        // Smite clashes with the sharpness already present, so its lore is exactly the conflicts
        // line and nothing else.
        assertEquals(listOf(Legacy.color(lang.text("menus.enchant.conflicts"))), books.getValue(Enchantment.SMITE))
    }

    @Test
    fun `a recipe laid out as in the crafting grid, turning through the items an ingredient may be`() {
        RecipeMenu(player, lang, InteractTools.RecipeTarget("torch", Material.TORCH)).open()

        val menu = opened!!
        // The torch: coal or charcoal over a stick, in the grid's first column.
        assertEquals(Material.COAL, menu.getItem(10)?.type)
        // With nine slots a row, slot 10 is row 1, column 1 and slot 19 is row 2, column 1, so
        // coal sits directly over the stick; slot 11, beside the coal, stays empty.
        assertEquals(Material.STICK, menu.getItem(19)?.type)
        assertEquals(null, menu.getItem(11))
        // Slot 25, row 2, column 7, holds the result with the recipe's yield of 4.
        assertEquals(ItemStack(Material.TORCH, 4), menu.getItem(25))
        (menu.holder as RecipeMenu).tick()
        // After one tick the first column shows the next item that the coal's slot may be.
        assertEquals(Material.CHARCOAL, menu.getItem(10)?.type)
    }

    @Test
    fun `the brewing button shows each step from water to the potion asked`() {
        val brewer = Stage.player("brewer", 300)
        GameClicks(Stage.plugin, Stage.features).brewing(brewer, "swiftness", null)

        val menu = brewer.openInventory.topInventory
        // Fails the test with a cast error if the slot holds no potion.
        fun potion(slot: Int) = (menu.getItem(slot)?.itemMeta as PotionMeta).basePotionType
        // Water and nether wart make an awkward potion, which sugar makes swift.
        assertEquals(listOf(PotionType.WATER, PotionType.AWKWARD, PotionType.SWIFTNESS), listOf(1, 10, 14).map(::potion))
        // Row 0 holds water at slot 1 and wart at slot 3. Row 1 holds the awkward potion at 10,
        // sugar at 12 and the swift potion at 14.
        assertEquals(listOf(Material.NETHER_WART, Material.SUGAR), listOf(3, 12).map { menu.getItem(it)?.type })
        // Slot 49, the middle of the sixth row, shows the potion that was asked for.
        assertEquals(PotionType.SWIFTNESS, potion(49))
    }

    @Test
    fun `the anvil button shows the merges in the cheapest order`() {
        val smith = Stage.player("smith", 310)
        // The true lets addStoredEnchant ignore the level restriction.
        fun book(enchantment: Enchantment, level: Int) = ItemStack(Material.ENCHANTED_BOOK).apply {
            itemMeta = (itemMeta as EnchantmentStorageMeta).apply { addStoredEnchant(enchantment, level, true) }
        }
        // The sword and the two books are the only items the player holds.
        smith.inventory.setItem(0, ItemStack(Material.DIAMOND_SWORD))
        smith.inventory.setItem(1, book(Enchantment.SHARPNESS, 5))
        smith.inventory.setItem(2, book(Enchantment.UNBREAKING, 3))
        GameClicks(Stage.plugin, Stage.features).anvil(smith, null)

        val menu = smith.openInventory.topInventory
        // Each book goes onto the sword (5 + 3 + 1 for the prior work), not the books together first (3 + 9).
        assertEquals(listOf(Material.DIAMOND_SWORD, Material.ENCHANTED_BOOK, Material.DIAMOND_SWORD, Material.ENCHANTED_BOOK),
            listOf(0, 2, 9, 11).map { menu.getItem(it)?.type })
        // Slots 0 and 2 hold the first merge's sword and book, and slots 9 and 11 hold the
        // second's. Slot 13 is the finished sword, carrying both enchantments at their book
        // levels.
        assertEquals(mapOf(Enchantment.SHARPNESS to 5, Enchantment.UNBREAKING to 3), menu.getItem(13)?.enchantments)
        // Slot 49 is named with the total level cost of both steps.
        assertEquals(Legacy.color(lang.text("menus.enchant.total", "total" to 9)), menu.getItem(49)?.itemMeta?.displayName)
    }

    @Test
    fun `picking a zone of the player's country stores it as their time zone`() {
        val traveller = Stage.player("traveller", 320)
        // The country lambda always answers AU, so the menu lists Australian zones.
        val zones = TimeZones(TestPlatform().data(), { "AU" }, { null })
        var left = false
        // The close callback only sets left, which is checked after the click.
        ZoneMenu(traveller, TestPlatform().locales(), zones) { left = true }.open()

        // The country's main zone first, then the rest from the largest offset down.
        val menu = traveller.openInventory.topInventory.holder as ZoneMenu
        // Each zone id is the third lore line minus its first two characters; slots past 44 are
        // not read.
        val shown = (0 until 45).mapNotNull { menu.inventory.getItem(it)?.itemMeta?.lore?.get(2)?.drop(2) }
        // The first zone is left out, and the other offsets are taken at the current instant, so
        // the order check follows daylight saving as it stands now.
        val offsets = shown.drop(1).map { ZoneId.of(it).rules.getOffset(Instant.now()).totalSeconds }
        assertEquals(offsets.sortedDescending(), offsets)
        // Clicking slot 0 picks the country's main zone, stores it for the player and calls the
        // close callback.
        menu.click(0)
        assertEquals("Australia/Sydney", zones.chosen(traveller.uniqueId))
        assertTrue(left)
    }

    private companion object {
        /**
         * One random id is shared by the proxy player in every test.
         */
        val ID: UUID = UUID.randomUUID()

        init {
            // The stand-in server makes the menus' inventories and item metas.
            Host(Files.createTempDirectory("allay").toFile(), false)
        }
    }
}
