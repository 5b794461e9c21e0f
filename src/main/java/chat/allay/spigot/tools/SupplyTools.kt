/*
 * Builds five client tools that answer from what lies around a player: each gathers item stacks or
 * traders, shapes them into a JSON object, and pairs it with a localized summary line. The item
 * tools draw from the shared sources helper, and where marks each hit as the inventory or as a
 * block placed relative to the player. The constants cap the lists. find_item, the container scan
 * and the villager search report their radius when they come up empty. The recipe and villager
 * tools also add a menu button to the context.
 */
package chat.allay.spigot.tools

import chat.allay.core.tasks.SourceScope
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.Button
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Items
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.string
import chat.allay.spigot.automation.Sources
import java.util.TreeMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.entity.Villager

/** Tools about what lies at hand: items in the containers around, brewing, and the villagers' trades. */
internal object SupplyTools {
    /**
     * The scan lists at most this many containers; the rest only count toward "more".
     */
    private const val MAX_CONTAINERS = 20
    /**
     * Passed to Items.counts as the limit of item kinds per container in the scan.
     */
    private const val MAX_KINDS = 12
    /**
     * At most this many traders go into the villager answer, though the summary counts all found.
     */
    private const val MAX_VILLAGERS = 10

    /** The bottle items potions come in. */
    private val BOTTLES = setOf(Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION)

    /** What a brewing stand takes besides potions and reagents. */
    private val STAND = setOf("glass_bottle", "blaze_powder", "blaze_rod")

    /**
     * Counts one item across the inventory, nearby containers and an ender chest, listing only the
     * places that hold some.
     */
    private val find = GoalTool("find_item") { c, p, a ->
        val id = InteractTools.material(a.string("item") ?: throw ToolError("say which item")).key.key
        val at = p.location
        // The grand total for the summary includes items inside boxes and bundles, though each
        // place's count holds only loose ones.
        var total = 0
        val places = sources(c, p).list.mapNotNull { source ->
            val found = source.slots().map { Items.matching(it.data()) { key -> key == id } }
            // Each slot gives a pair from Items.matching: first the loose matches, second those
            // held inside boxes and bundles.
            val direct = found.sumOf { it.first }
            val inside = found.sumOf { it.second }
            total += direct + inside
            // A place with no match yields null and mapNotNull drops it; a chest with 5 loose and
            // 3 boxed gives count 5 and in_boxes_and_bundles 3, and adds 8 to total.
            if (direct + inside == 0) null else buildJsonObject {
                where(source, at)
                put("count", direct)
                if (inside > 0) put("in_boxes_and_bundles", inside)
            }
        }
        ToolOutput(
            buildJsonObject {
                put("item", id)
                put("places", JsonArray(places))
                // With no hit, the radius is reported so the answer can say how far the search
                // reached.
                if (places.isEmpty()) put("radius", c.features.config().automation.radius)
            },
            if (places.isEmpty()) c.lang.text("summary.not_found")
            else c.lang.text("summary.item_found", "count" to total, "places" to places.size),
        )
    }

    /**
     * Lists the contents of each nearby container block, leaving out the player's inventory.
     */
    private val scan = GoalTool("scan_nearby_containers") { c, p, _ ->
        val at = p.location
        // A null chest marks the inventory, so this keeps only container blocks.
        val containers = sources(c, p).list.filter { it.chest != null }
        ToolOutput(
            buildJsonObject {
                put("containers", buildJsonArray {
                    containers.take(MAX_CONTAINERS).forEach { source ->
                        add(buildJsonObject {
                            where(source, at)
                            Items.counts(source.slots().data(), MAX_KINDS).forEach { (key, value) -> put(key, value) }
                        })
                    }
                })
                // With 25 containers, the first 20 are listed and more is 5, while the summary
                // still says 25.
                if (containers.size > MAX_CONTAINERS) put("more", containers.size - MAX_CONTAINERS)
                if (containers.isEmpty()) put("radius", c.features.config().automation.radius)
            },
            c.lang.text("summary.containers", "count" to containers.size),
        )
    }

    /**
     * Tallies brewing stacks: potion bottles by their label, and other items only if some recipe
     * uses them or the stand needs them.
     */
    private val brewingItems = GoalTool("get_brewing_items") { c, p, _ ->
        val brews = BrewingRecipes.all(p.server)
        // With no recipes there is nothing to match against, so the tool fails with advice instead
        // of returning empty lists.
        if (brews.isEmpty()) throw ToolError("this server's game keeps brewing out of reach; answer from what you know")
        // Reagents, and custom items that brew as bottles of their own.
        val known = brews.flatMap { listOf(it.reagent, it.from.item, it.to.item) }.toSet() + STAND
        // Sorted maps keep the JSON keys in alphabetical order. Merging with Int::plus adds up
        // stacks of one key, so stacks of 16 and 8 give 24.
        val bottles = TreeMap<String, Int>()
        val items = TreeMap<String, Int>()
        // Empty slots come through as null and are dropped before counting.
        sources(c, p).list.flatMap { it.slots() }.filterNotNull().forEach { stack ->
            if (stack.type in BOTTLES) bottles.merge(Catalogs.bottle(stack).label, stack.amount, Int::plus)
            else Catalogs.id(stack).takeIf { it in known }?.let { items.merge(it, stack.amount, Int::plus) }
        }
        // The summary count is the sum of every amount in both maps.
        ToolOutput(
            buildJsonObject {
                put("bottles", buildJsonObject { bottles.forEach { (id, n) -> put(id, n) } })
                put("items", buildJsonObject { items.forEach { (id, n) -> put(id, n) } })
            },
            c.lang.text("summary.brewing_items", "count" to bottles.values.sum() + items.values.sum()),
        )
    }

    /** The way to a potion from a water bottle; the console may ask too. */
    private val brewingRecipe = object : ClientTool<ToolContext> {
        // Uses the plugin's server and never the sender as a player, so the console can run it.
        override val name = "get_brewing_recipe"

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val potion = args.string("potion") ?: throw ToolError("say which potion, like night_vision")
            val form = args.string("form")
            // Resolves the potion name and the optional form into the recipe list and the wanted
            // bottle.
            val (brews, target) = BrewingRecipes.target(context.plugin.server, potion, form)
            // A null chain means no sequence of recipes reaches the target, and the ToolError
            // names the item and the potion.
            val chain = Brewing.chain(brews, target)
                ?: throw ToolError("the brewing stand can't make ${target.item} of ${target.potion}")
            // The button is added only after a chain is found, so a failed lookup leaves no menu.
            context.buttons += Button.Brewing(context.lang.text("menus.brewing.title"), potion, form)
            return ToolOutput(
                buildJsonObject {
                    put("potion", target.label)
                    put("steps", buildJsonArray {
                        // Each step names the bottle it starts from, the reagent added and the
                        // bottle it becomes, in chain order.
                        chain.forEach { add(buildJsonObject { put("from", it.from.label); put("add", it.reagent); put("to", it.to.label) }) }
                    })
                    // Fuel is always blaze powder, whatever the chain.
                    put("fuel", "blaze_powder")
                },
                context.lang.text("summary.brewing_recipe", "steps" to chain.size),
            )
        }
    }

    /**
     * Finds traders near the player, optionally only those dealing in one item, and lists their
     * offers.
     */
    private val villagers = GoalTool("find_villagers") { c, p, a ->
        val item = a.string("item")?.let(InteractTools::material)
        val found = Villagers.around(p, c.features.villagerRadius(), item)
        val at = p.location
        // The menu button is offered only when at least one trader was found; it carries the item
        // id or null.
        if (found.isNotEmpty()) c.buttons += Button.Villagers(c.lang.text("menus.villagers.title"), item?.key?.key)
        ToolOutput(
            buildJsonObject {
                put("villagers", buildJsonArray {
                    found.take(MAX_VILLAGERS).forEach { entry ->
                        add(buildJsonObject {
                            put("profession", Villagers.profession(entry.trader))
                            (entry.trader as? Villager)?.let { put("level", it.villagerLevel) }
                            entry.trader.location.let { place(it.blockX, it.blockY, it.blockZ, at) }
                            put("trades", buildJsonArray {
                                entry.trades.forEach { offer ->
                                    add(buildJsonObject {
                                        // A null from compact leaves the result or price out
                                        // rather than writing null.
                                        offer.result.compact()?.let { put("gives", it) }
                                        put("wants", JsonArray(Villagers.prices(offer).mapNotNull { it.compact() }))
                                        // An offer counts as sold out once its uses reach maxUses.
                                        if (offer.uses >= offer.maxUses) put("sold_out", true)
                                    })
                                }
                            })
                        })
                    }
                })
                // Reports the villager radius, not the automation radius the item tools use.
                if (found.isEmpty()) put("radius", c.features.villagerRadius())
            },
            if (found.isEmpty()) c.lang.text("summary.not_found")
            else c.lang.text("summary.villagers", "count" to found.size),
        )
    }

    /** The player's inventory, the containers within the automation radius, and a near ender chest. */
    private fun sources(c: ToolContext, p: Player) =
        Sources.around(p, c.features.config().automation.radius, SourceScope(ender_chest = true))

    /** Where [source] is: the inventory, or a container's kind and place seen from [at]. */
    private fun JsonObjectBuilder.where(source: Sources.Source, at: Location) {
        // A null chest means the source is the player's inventory, which has no position.
        val block = source.chest
        if (block == null) put("in", "inventory")
        else {
            put("in", block.type.key.key)
            // place gets the block coordinates with the player's location to describe where the
            // block lies.
            place(block.x, block.y, block.z, at)
        }
    }

    /**
     * Tools.all joins this list with the other tool groups.
     */
    val all: List<ClientTool<ToolContext>> = listOf(find, scan, brewingItems, brewingRecipe, villagers)
}
