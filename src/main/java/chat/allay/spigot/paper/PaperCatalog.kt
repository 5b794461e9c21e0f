package chat.allay.spigot.paper

import io.papermc.paper.datacomponent.DataComponentTypes
import io.papermc.paper.datapack.DatapackSource
import io.papermc.paper.event.server.ServerResourcesReloadedEvent
import net.kyori.adventure.text.TranslatableComponent
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.inventory.BrewingRecipe
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.RecipeChoice

/** Paper-only registries and events. */
object PaperCatalog {
    /** Brewing recipes as `(recipe key, bottle input, reagent, result)`, read live on every call. */
    fun brews(): List<Brew> = Bukkit.recipeIterator().asSequence().filterIsInstance<BrewingRecipe>().map {
        // The key is the recipe's namespaced key as text, in "namespace:key" form.
        Brew(it.key.toString(), it.input, it.ingredient, it.result)
    }.toList()

    /** Decoded brewing-recipe components. */
    class Brew(val key: String, val input: RecipeChoice, val reagent: RecipeChoice, val result: ItemStack)

    /** An item's translatable name key when its custom or item name is a translation. */
    fun nameKey(item: ItemStack): String? = ((item.getData(DataComponentTypes.CUSTOM_NAME)
        ?: item.getData(DataComponentTypes.ITEM_NAME)) as? TranslatableComponent)?.key()

    /** An item's custom or item name as plain text, or null when it is missing, translatable or blank. */
    fun name(item: ItemStack): String? {
        // A custom name always wins, and the item name is read only when no custom name is set.
        val name = item.getData(DataComponentTypes.CUSTOM_NAME)
            ?: item.getData(DataComponentTypes.ITEM_NAME) ?: return null
        // Translated names are reported by nameKey, so plain text here would hold no readable
        // name.
        if (name is TranslatableComponent) return null
        // A name that serializes to only whitespace or nothing counts as missing.
        return PlainTextComponentSerializer.plainText().serialize(name).ifBlank { null }
    }

    /** The enabled datapack stack: world and server packs (key without the `file/` prefix, plus description) and the names of feature packs. */
    fun datapacks(): Pair<List<Pair<String, String?>>, List<String>> {
        // Both lists are built from this one read, so they describe the same pack state.
        val enabled = Bukkit.getDatapackManager().enabledPacks
        val plain = PlainTextComponentSerializer.plainText()
        // Packs from any other source, such as the built-in ones, are left out of both lists.
        val packs = enabled.filter { it.source == DatapackSource.WORLD || it.source == DatapackSource.SERVER }
            .map { it.name.removePrefix("file/") to plain.serialize(it.description).ifBlank { null } }
        // Feature pack names keep their full form, with no prefix removed.
        val features = enabled.filter { it.source == DatapackSource.FEATURE }.map { it.name }
        return packs to features
    }

    /** Fires [changed] whenever the server finishes reloading resources. */
    fun reloads(changed: () -> Unit): Listener = Reloads(changed)

    /**
     * This listener does nothing until the caller registers it with the plugin manager.
     */
    class Reloads(private val changed: () -> Unit) : Listener {
        @EventHandler
        fun reloaded(event: ServerResourcesReloadedEvent) {
            changed()
        }
    }
}
