package chat.allay.spigot.menus

import chat.allay.core.Lang
import chat.allay.spigot.tools.Catalogs
import chat.allay.spigot.tools.InteractTools
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.BlastingRecipe
import org.bukkit.inventory.CampfireRecipe
import org.bukkit.inventory.CookingRecipe
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.Recipe
import org.bukkit.inventory.RecipeChoice
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe
import org.bukkit.inventory.SmithingRecipe
import org.bukkit.inventory.SmithingTransformRecipe
import org.bukkit.inventory.SmokingRecipe
import org.bukkit.inventory.StonecuttingRecipe
import org.bukkit.inventory.TransmuteRecipe

/**
 * An item's recipes, one a page: the ingredients laid out as in a crafting grid, the block that makes it,
 * and the result. An ingredient that may be one of several items shows each in turn.
 */
class RecipeMenu(
    player: Player,
    private val lang: Lang,
    target: InteractTools.RecipeTarget,
) : Menu(player, 54, lang.text("menus.recipe.title")) {

    private val recipes = recipesFor(target)
    private var page = 0
    /** Counts the seconds the menu is open, to turn through the items an ingredient may be. */
    private var turn = 0

    override fun draw() {
        clear()
        val recipe = recipes.getOrNull(page) ?: return
        val cells = grid(recipe)
        // Cells without an ingredient are left empty, as in a crafting grid.
        GRID.forEachIndexed { cell, slot ->
            val items = cells[cell]?.let(::items).orEmpty()
            if (items.isEmpty()) { set(slot, null); return@forEachIndexed }
            val any = lang.text("menus.recipe.any", "count" to items.size).takeIf { items.size > 1 }
            set(slot, items[turn % items.size].clone().apply { amount = 1 }.lore(null, listOfNotNull(any)))
        }
        set(STATION, icon(station(recipe), null, listOfNotNull(
            lang.text("menus.recipe.page", "n" to page + 1, "total" to recipes.size),
            lang.text("menus.recipe.shapeless").takeIf { recipe is ShapelessRecipe || recipe is TransmuteRecipe },
            (recipe as? CookingRecipe<*>)?.let {
                // Cooking time is in ticks, 20 a second.
                lang.text("menus.recipe.cooking", "seconds" to it.cookingTime / 20, "experience" to it.experience)
            },
        )))
        set(RESULT, recipe.result)
        if (recipes.size > 1) {
            set(PREVIOUS, icon(Material.SPECTRAL_ARROW, lang.text("menus.previous")))
            set(NEXT, icon(Material.SPECTRAL_ARROW, lang.text("menus.next")))
        }
        set(CLOSE, icon(Material.BARRIER, lang.text("menus.close")))
    }

    /** Only a page with an ingredient of several items changes as time goes by. */
    override fun tick() {
        val recipe = recipes.getOrNull(page) ?: return
        if (grid(recipe).values.none { choice -> choice != null && items(choice).size > 1 }) return
        turn++
        draw()
    }

    override fun click(slot: Int) {
        when (slot) {
            // Paging wraps around, so one arrow reaches every recipe.
            PREVIOUS -> if (recipes.size > 1) { page = (page + recipes.size - 1) % recipes.size; press(); draw() }
            NEXT -> if (recipes.size > 1) { page = (page + 1) % recipes.size; press(); draw() }
            CLOSE -> {
                press()
                player.closeInventory()
            }
        }
    }

    companion object {
        /** The 3×3 grid, row by row, in columns 1–3 of rows 1–3. */
        private val GRID = listOf(10, 11, 12, 19, 20, 21, 28, 29, 30)
        private const val STATION = 23
        private const val RESULT = 25
        private const val PREVIOUS = 48
        private const val NEXT = 50
        private const val CLOSE = 53

        /** The recipes of [target] this menu can lay out: those made at a crafting table, furnace, stonecutter or smithing table. */
        fun recipesFor(target: InteractTools.RecipeTarget): List<Recipe> =
            Bukkit.getRecipesFor(ItemStack(target.base))
                // The base item's recipes for other items made from it are left out.
                .filter { Catalogs.id(it.result) == target.id }
                .filter { it is ShapedRecipe || it is ShapelessRecipe || it is CookingRecipe<*> ||
                    it is StonecuttingRecipe || it is SmithingRecipe || it is TransmuteRecipe }

        /** Which cell of the grid holds which ingredient; a single input sits in the middle. */
        private fun grid(recipe: Recipe): Map<Int, RecipeChoice?> = when (recipe) {
            is ShapedRecipe -> buildMap {
                val choices = recipe.choiceMap
                recipe.shape.forEachIndexed { row, line ->
                    line.forEachIndexed { column, key -> put(row * 3 + column, choices[key]) }
                }
            }
            is ShapelessRecipe -> recipe.choiceList.withIndex().associate { (i, choice) -> i to choice }
            is CookingRecipe<*> -> mapOf(4 to recipe.inputChoice)
            is StonecuttingRecipe -> mapOf(4 to recipe.inputChoice)
            // Template, base and addition, left to right as at the smithing table.
            is SmithingTransformRecipe -> mapOf(3 to recipe.template, 4 to recipe.base, 5 to recipe.addition)
            is SmithingRecipe -> mapOf(4 to recipe.base, 5 to recipe.addition)
            is TransmuteRecipe -> mapOf(3 to recipe.input, 4 to recipe.material)
            else -> emptyMap()
        }

        /** The items an ingredient may be. */
        private fun items(choice: RecipeChoice): List<ItemStack> = when (choice) {
            is RecipeChoice.MaterialChoice -> choice.choices.filter { it.isItem && !it.isAir }.map(::ItemStack)
            is RecipeChoice.ExactChoice -> choice.choices
            else -> listOf(choice.itemStack)
        }

        /** The block a recipe is made at. */
        private fun station(recipe: Recipe): Material = when (recipe) {
            is BlastingRecipe -> Material.BLAST_FURNACE
            is SmokingRecipe -> Material.SMOKER
            is CampfireRecipe -> Material.CAMPFIRE
            is CookingRecipe<*> -> Material.FURNACE
            is StonecuttingRecipe -> Material.STONECUTTER
            is SmithingRecipe -> Material.SMITHING_TABLE
            else -> Material.CRAFTING_TABLE
        }
    }
}
