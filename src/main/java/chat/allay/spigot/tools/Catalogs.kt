package chat.allay.spigot.tools

import chat.allay.core.Expansions
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.Catalog
import chat.allay.core.tools.CatalogCache
import chat.allay.core.tools.GameNames
import chat.allay.core.tools.SpecialRecipes
import chat.allay.expansion.Recipe
import chat.allay.spigot.paper.PaperCatalog
import org.bukkit.Bukkit
import org.bukkit.Keyed
import org.bukkit.Material
import org.bukkit.Registry
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.server.PluginDisableEvent
import org.bukkit.event.server.PluginEnableEvent
import org.bukkit.event.server.ServerLoadEvent
import org.bukkit.inventory.BrewingRecipe
import org.bukkit.inventory.CookingRecipe
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.RecipeChoice
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe
import org.bukkit.inventory.SmithingTransformRecipe
import org.bukkit.inventory.StonecuttingRecipe
import org.bukkit.inventory.TransmuteRecipe
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.PotionMeta
import java.io.File
import java.util.zip.ZipFile

object Catalogs {
    private val FORMS = listOf("potion", "splash_potion", "lingering_potion", "tipped_arrow")

    /** Whether the Paper data component API is on the classpath. */
    val paper = runCatching { Class.forName("io.papermc.paper.datacomponent.DataComponentTypes") }.isSuccess

    private const val MAX_AGE_MILLIS = 5L * 60 * 1000
    private val cache = CatalogCache(MAX_AGE_MILLIS)
    @Volatile private var packs: Pair<Set<String>, List<Brewing.Brew>>? = null
    private val RECIPE = Regex("^data/[^/]+/recipe/.+\\.json$")

    fun build(context: ToolContext): Catalog = build(context.features.expansions, context.features.names())

    /** Cached per expansions and names, and their revisions. */
    fun build(expansions: Expansions?, names: GameNames?): Catalog =
        cache.get(listOf(expansions, expansions?.revision, names, names?.revision)) { make(expansions, names) }

    fun clear() {
        cache.clear()
    }

    /** Drops the cached catalog and the cached command tools. */
    fun reloaded() {
        clear()
        CommandTools.clear()
    }

    /** Rebuilds the catalog whenever plugins come and go or the server has loaded. */
    object Changes : Listener {
        @EventHandler
        fun enabled(event: PluginEnableEvent) = reloaded()

        @EventHandler
        fun disabled(event: PluginDisableEvent) = reloaded()

        @EventHandler
        fun loaded(event: ServerLoadEvent) = reloaded()
    }

    private fun make(expansions: Expansions?, names: GameNames?): Catalog {
        // Which ids the server knows a recipe for, and of which kinds.
        val made = HashMap<String, MutableSet<String>>()
        // Recipe results whose id differs from their material, by id.
        val customEntries = LinkedHashMap<String, Catalog.Entry>()
        // Keys of the recipes in the minecraft namespace.
        val keys = LinkedHashSet<String>()
        Bukkit.recipeIterator().forEach { recipe ->
            val key = (recipe as? Keyed)?.key
            // Keys are recorded before the air and kind checks below, so SpecialRecipes also sees
            // recipes whose result is air or whose kind is unknown.
            if (key != null && key.namespace == "minecraft") keys += key.key
            // The result can be air
            val result = recipe.result
            if (result.type.isAir) return@forEach
            val kind = kind(recipe) ?: return@forEach
            // A recipe that is not Keyed counts as coming from minecraft.
            val namespace = (recipe as? Keyed)?.key?.namespace ?: "minecraft"
            val id = id(result)
            made.getOrPut(id) { LinkedHashSet() } += kind
            // Only results whose id differs from their material get a custom entry, and the first
            // recipe seen for an id supplies it.
            if (id != result.type.key.key && id !in customEntries) customEntries[id] = custom(id, result, source(namespace))
        }

        SpecialRecipes.made(keys).forEach { made.getOrPut(it) { LinkedHashSet() } += "crafting" }

        val brewed = BrewingRecipes.all(Bukkit.getServer()).map { it.to.potion }.toSet()
        val items = Material.entries
            .filter { !it.name.startsWith("LEGACY_") && it.isItem && !it.isAir }
            .map { item ->
                Catalog.Entry(
                    id = item.key.key,
                    kind = Catalog.Kind.ITEM,
                    names = listOfNotNull(runCatching { item.itemTranslationKey }.getOrNull()),
                    source = source(item.key.namespace),
                    kinds = made[item.key.key].orEmpty(),
                )
            }
        val potions = Registry.POTION.map { type ->
            val base = type.key.key.removePrefix("long_").removePrefix("strong_")
            Catalog.Entry(
                id = type.key.key,
                kind = Catalog.Kind.POTION,
                names = FORMS.map { "item.minecraft.$it.effect.$base" },
                source = source(type.key.namespace),
                kinds = if (type.key.key in brewed) setOf("brewing") else emptySet(),
            )
        }
        // If two items share an id, the last one's recipes win.
        val described = expansions?.items()?.associate { it.second.id() to it.second.recipes().orEmpty() }.orEmpty()
        val added = expansions?.entries().orEmpty().map { entry ->
            val kinds = described[entry.id].orEmpty()
                .map { if (it.type() == Recipe.Type.BREWING) "brewing" else kindOf(it.type()) }
                .toSet()
            // An added entry's kinds are the union of its described recipes and what the server
            // itself can make.
            entry.copy(kinds = kinds + made[entry.id].orEmpty())
        }

        return Catalog(Catalog.merge(items + potions + customEntries.values, added), names)
    }

    /** The plugin a namespace belongs to, or else the data pack it comes from. */
    fun source(namespace: String): String {
        if (namespace == "minecraft") return "minecraft"
        // A plugin matches when its lowercased name equals the namespace. Otherwise the namespace
        // is taken to be a data pack.
        return Bukkit.getPluginManager().plugins
            .firstOrNull { it.name.lowercase() == namespace }?.name
            ?: "data pack $namespace"
    }

    /** The kind of command that crafts a recipe, or none the Catalog knows of. */
    private fun kind(recipe: org.bukkit.inventory.Recipe): String? = when (recipe) {
        is ShapedRecipe, is ShapelessRecipe, is TransmuteRecipe -> "crafting"
        is CookingRecipe<*> -> "smelting" // furnace, blast furnace and smoker are all cooking recipes
        is StonecuttingRecipe -> "stonecutting"
        is SmithingTransformRecipe -> "smithing"
        is BrewingRecipe -> "brewing"
        else -> null
    }

    /**
     * Any type not listed here counts as smelting.
     */
    private fun kindOf(type: Recipe.Type) = when (type) {
        Recipe.Type.CRAFTING_SHAPED, Recipe.Type.CRAFTING_SHAPELESS -> "crafting"
        Recipe.Type.STONECUTTING -> "stonecutting"
        Recipe.Type.BREWING -> "brewing"
        else -> "smelting"
    }

    /**
     * The id an item goes by: its item model when that differs from the material, otherwise the material key.
     */
    fun id(stack: ItemStack): String {
        val key = stack.type.key.key
        val meta = stack.itemMeta ?: return key
        if (!meta.hasItemModel()) return key
        val model = meta.itemModel ?: return key
        if (model == stack.type.key) return key
        // Vanilla models give a bare key and others keep their namespace. For example,
        // minecraft:diamond on a stick gives "diamond", and myplugin:ruby gives "myplugin:ruby".
        return if (model.namespace == "minecraft") model.key else model.toString()
    }

    /**
     * The catalog entry of a custom item, named by its translation key or, without one, its plain English name.
     */
    private fun custom(id: String, stack: ItemStack, source: String): Catalog.Entry {
        val key = if (paper) PaperCatalog.nameKey(stack) else null
        val plain = if (paper) PaperCatalog.name(stack) else stack.itemMeta?.takeIf(ItemMeta::hasItemName)?.itemName
        // An English title is set only when there is no translation key, since the key already
        // names the item.
        val titles = if (key == null && plain != null) mapOf("en_us" to Catalog.plain(plain)) else emptyMap()
        return Catalog.Entry(
            id = id,
            kind = Catalog.Kind.CUSTOM,
            names = listOfNotNull(key),
            titles = titles,
            source = source,
            vanilla = stack.type.key.key,
        )
    }

    /** Brewing stand recipes added by datapacks and plugins. */
    fun extraBrews() = packBrews() + mixes()

    /** The potion mixes registered on Paper, vanilla ones left out. */
    private fun mixes(): List<Brewing.Brew> = if (!paper) emptyList() else runCatching { PaperCatalog.brews() }.getOrDefault(emptyList())
        .filter { !it.key.startsWith("minecraft:") && it.input is RecipeChoice.ExactChoice }
        .flatMap { mix ->
            val to = bottle(mix.result)
            // A potion with no base potion type maps to Bottle("potion", "potion"), and it is left
            // out as a source bottle.
            val froms = choices(mix.input).map(::bottle).filterNot { it == Brewing.Bottle("potion", "potion") }
            val reagents = choices(mix.reagent).map(::id)
            froms.flatMap { from -> reagents.map { Brewing.Brew(from, it, to) } }
        }

    private fun packBrews(): List<Brewing.Brew> {
        val names = WorldTools.datapacks(emptySet()).first.map { it.first }.toSet()
        // Brews are reused while the set of enabled pack names is unchanged. Neither clear() nor
        // reloaded() drops them, so a pack whose contents change under the same name keeps its old
        // brews.
        packs.let { if (it != null && it.first == names) return it.second }
        val folders = Bukkit.getWorlds().mapNotNull {
            // Starts at the world folder and walks up at most four parents (five folders in all).
            // The first "datapacks" directory found is used. distinct() makes worlds sharing one
            // level folder read it once.
            generateSequence(it.worldFolder.absoluteFile.normalize()) { parent -> parent.parentFile }.take(5)
                .map { level -> level.resolve("datapacks") }.firstOrNull { folder -> folder.isDirectory }
        }.distinct()
        val found = folders.flatMap { folder ->
            names.mapNotNull { folder.resolve(it).takeIf(File::exists) }.flatMap(::read)
        }
        packs = names to found
        return found
    }

    /**
     * An unreadable pack, whether a folder or a zip, yields no brews rather than failing.
     */
    private fun read(pack: File) = runCatching {
        if (pack.isDirectory) pack.walkTopDown()
            .filter { it.isFile && RECIPE.matches(it.relativeTo(pack).invariantSeparatorsPath) }
            .flatMap { Brewing.parse(it.readText()) }.toList()
        else ZipFile(pack).use { zip ->
            zip.entries().asSequence().filter { RECIPE.matches(it.name) }
                .flatMap { zip.getInputStream(it).use { stream -> Brewing.parse(stream.readBytes().decodeToString()) } }
                .toList()
        }
    }.getOrDefault(emptyList())

    private fun choices(choice: RecipeChoice): List<ItemStack> = when (choice) {
        is RecipeChoice.ExactChoice -> choice.choices
        is RecipeChoice.MaterialChoice -> choice.choices.map(::ItemStack)
        else -> emptyList()
    }

    /** The bottle a stack stands for in a brewing recipe. */
    fun bottle(stack: ItemStack): Brewing.Bottle = id(stack).let { item ->
        // A custom item brews as itself.
        if (item != stack.type.key.key) return Brewing.Bottle(item, item)
        val type = (stack.itemMeta as? PotionMeta)?.basePotionType
        Brewing.Bottle(item, type?.key?.key ?: item)
    }

    /**
     * Translated names for one locale, read from the language files in the server jar and in each plugin.
     */
    fun names(locale: String): Map<String, String> {
        val found = HashMap<String, String>()
        // Any failure stops reading the remaining files for that path and loader, while keeping
        // what was already read.
        fun read(loader: ClassLoader, path: String) = runCatching {
            loader.getResources(path).asSequence().forEach { url ->
                found += GameNames.parse(url.openStream().use { it.readBytes().decodeToString() })
            }
        }
        read(Bukkit.getServer().javaClass.classLoader, "assets/minecraft/lang/$locale.json")
        // Plugins are read after the server jar, so their entries overwrite the server's for the
        // same key.
        Bukkit.getPluginManager().plugins.forEach { read(it.javaClass.classLoader, "assets/${it.name.lowercase()}/lang/$locale.json") }
        return found
    }
}
