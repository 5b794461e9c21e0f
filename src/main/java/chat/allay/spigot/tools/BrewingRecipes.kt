package chat.allay.spigot.tools

import chat.allay.core.tools.Brewing
import chat.allay.core.tools.Catalog
import chat.allay.core.tools.ToolError
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Server
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.PotionMeta
import java.net.JarURLConnection

/** The server's brewing recipes: the ones its jar ships, the catalog's extra brews, and whatever
 * expansions declare. The jar's are enumerated once and cached; expansion brews are collected on
 * every call. */
internal object BrewingRecipes {
    private const val FOLDER = "data/minecraft/recipe/brewing/"
    private const val PROBE = FOLDER + "potion_awkward_golden_carrot.json"

    @Volatile private var cached: List<Brewing.Brew>? = null
    @Volatile private var features: Features? = null

    /** Binds the feature services that supply expansion brews and game names. */
    fun bind(features: Features?) {
        this.features = features
    }

    fun all(server: Server): List<Brewing.Brew> {
        // An empty result is cached too, so a failed or fruitless scan is not retried.
        val game = cached ?: load(server).also { cached = it }
        // With no game brews, brewing counts as unavailable: catalog and expansion brews are not
        // offered, and target throws.
        if (game.isEmpty()) return game
        return game + Catalogs.extraBrews() + (features?.expansions?.items().orEmpty()).flatMap { (_, item) ->
            item.recipes().mapNotNull { Catalog.brew(item.id(), it) }
        }
    }

    /**
     * Any failure while opening the jar or parsing a recipe yields an empty list rather than an
     * error.
     */
    private fun load(server: Server): List<Brewing.Brew> =
        runCatching {
            // PROBE only locates the jar holding the recipe folder; if it is absent or not inside
            // a jar, there are no game brews.
            val url = server.javaClass.classLoader.getResource(PROBE) ?: return emptyList()
            val connection = url.openConnection() as? JarURLConnection ?: return emptyList()
            connection.useCaches = false  // a private JarFile, closed by use below
            connection.jarFile.use { jar ->
                jar.entries().asSequence()
                    .filter { it.name.startsWith(FOLDER) && it.name.endsWith(".json") }
                    .flatMap { entry ->
                        jar.getInputStream(entry).use { Brewing.parse(it.readBytes().decodeToString()) }
                    }
                    .toList()
            }
        }.getOrDefault(emptyList())

    /** Resolve a potion name (core potion or custom key) plus an optional physical form into a
     * brewable bottle. */
    fun target(server: Server, potion: String, form: String?): Pair<List<Brewing.Brew>, Brewing.Bottle> {
        val brews = all(server)
        if (brews.isEmpty()) throw ToolError("this server's game keeps brewing out of reach; answer from what you know")
        // Lazy, so the catalog is built only when a name must be resolved or a miss reported.
        val catalog by lazy { Catalogs.build(features?.expansions, features?.names?.invoke()) }
        val resolve = { name: String ->
            catalog.resolve(name, null, setOf(Catalog.Kind.POTION, Catalog.Kind.CUSTOM))?.id
        }
        val base = Brewing.find(brews, potion, resolve)
            ?: Brewing.find(brews, Brewing.split(potion).first, resolve)  // retry without a form suffix
            ?: throw ToolError(catalog.missing(potion, null, setOf(Catalog.Kind.POTION, Catalog.Kind.CUSTOM))
                .replace("no item called", "no potion called"))
        // A blank form counts as none. Order: explicit form, then a form suffix on the potion
        // name, then plain "potion".
        val bottleForm = form?.trim()?.takeUnless { it.isEmpty() }?.let {
            Brewing.form(it) ?: throw ToolError("form must be potion, splash_potion, or lingering_potion")
        } ?: Brewing.split(potion).second ?: "potion"
        // A brew that yields the base as its own item: target that bottle as is, ignoring the form.
        return brews to if (brews.any { it.to == Brewing.Bottle(base, base) })
            Brewing.Bottle(base, base)
        else Brewing.Bottle(bottleForm, base)
    }

    fun bottle(bottle: Brewing.Bottle): ItemStack {
        // Unknown item names fall back to a plain potion.
        val material = Material.matchMaterial(bottle.item) ?: Material.POTION
        val item = ItemStack(material)
        // A material whose meta is not PotionMeta is returned without a potion type.
        val meta = item.itemMeta as? PotionMeta ?: return item
        Registry.POTION.get(
            NamespacedKey.minecraft(bottle.potion)
        )?.let { meta.basePotionType = it }
        item.itemMeta = meta
        return item
    }
}
