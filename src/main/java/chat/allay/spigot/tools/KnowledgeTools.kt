/*
 * Answers three client tools, listed in `all`: recipe lookup, a player's advancement progress, and
 * catalog item search. Each tool reads its JSON arguments and returns a ToolOutput holding a JSON
 * result and a localized summary from `context.lang`. The recipe tool resolves each asked name to
 * a catalog entry and sends potions and brewing-only items to the brewing tool. It then joins the
 * item's Bukkit recipes, recipes declared by expansions and special recipes, cuts the list to a
 * limit, and can attach a crafting plan. The advancement tool walks the server's advancements for
 * the calling player, and the search tool hands its queries to the catalog.
 */
package chat.allay.spigot.tools

import chat.allay.core.tools.Catalog
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Names
import chat.allay.core.tools.SpecialRecipes
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.asked
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import chat.allay.spigot.automation.Crafting
import org.bukkit.Bukkit
import org.bukkit.Keyed
import org.bukkit.Material
import org.bukkit.advancement.Advancement
import org.bukkit.advancement.AdvancementProgress
import org.bukkit.inventory.CookingRecipe
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.Recipe
import org.bukkit.inventory.RecipeChoice
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe
import org.bukkit.inventory.SmithingTransformRecipe
import org.bukkit.inventory.StonecuttingRecipe
import org.bukkit.inventory.TransmuteRecipe

object KnowledgeTools {
    /**
     * Compared against the name after `Names.normalize`, so these bottle names are refused before
     * any material lookup.
     */
    private val POTIONS = setOf("potion", "splash_potion", "lingering_potion")

    /** The bottle items a potion comes in. */
    private val POTION_ITEMS: Set<Material> =
        setOf(Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION)

    private const val MAX_ADVANCEMENTS = 40
    private const val MAX_TODO = 15
    /**
     * Most item names one get_recipes call reads; `asked` applies it to the list or single
     * argument.
     */
    private const val MAX_ITEMS = 5
    private const val MAX_RECIPES = 5
    /**
     * Used when a list of several items is asked; a one-element list still gets MAX_RECIPES.
     */
    private const val MAX_RECIPES_EACH = 3
    private const val MAX_QUERIES = 8
    /**
     * Also the longest ingredient alternation that `alternatives` prints in full.
     */
    private const val MAX_HITS = 8
    private const val MAX_HITS_EACH = 5

    /** Recipes for one or more items, with an optional crafting plan. */
    private val recipes = object : ClientTool<ToolContext> {
        override val name = "get_recipes"

        /** Minecraft item tags keyed by member set, so an alternation names `#logs` instead of oak|spruce|birch. */
        private val tags: Map<Set<Material>, String> by lazy {
            // Tags with identical member sets collapse into one entry whose key is the shortest
            // tag name. Built on first use, so the server's tags must already be loaded.
            Bukkit.getTags("items", Material::class.java)
                .groupBy({ it.values }, { it.key.key })
                .mapValues { (_, keys) -> keys.minBy { it.length } }
        }

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            // Throws when neither `items` nor `item` yields a name.
            val items = args.asked("items", "item", MAX_ITEMS) ?: throw ToolError("say which item")
            val catalog = Catalogs.build(context)
            val locale = context.nameLocale
            // A plan is made only when `plan` is exactly true; a missing or false value means
            // none.
            val wanted = args.bool("plan") == true
            // Entries that are not integers become null, so those positions fall back to `count`,
            // then to 1.
            val counts = (args["counts"] as? JsonArray)?.map { (it as? JsonPrimitive)?.intOrNull } ?: emptyList()
            /** The count to plan for the `at`-th item asked for, or null when no plan is asked. */
            fun plan(at: Int) = if (wanted) (counts.getOrNull(at) ?: args.int("count") ?: 1).coerceIn(1, Crafting.MAX_COUNT) else null
            /** Every plan this call composes, sharing the things each prepares. */
            val spent = mutableMapOf<String, Int>()
            // A lone string answers as one item's object; a list answers every item of it.
            if (args["items"] == null) {
                // The single-item path returns the item's object directly, without a `query`
                // field, and lets a ToolError end the whole call.
                val result = recipes(context, catalog, locale, items.single(), MAX_RECIPES, plan(0), spent)
                return ToolOutput(result, summary(context, listOf(result)))
            }
            // One item in a list gets up to 5 recipes; three items get up to 3 each.
            val each = if (items.size == 1) MAX_RECIPES else MAX_RECIPES_EACH
            val results = items.mapIndexed { at, item ->
                try {
                    buildJsonObject {
                        put("query", item)
                        // Copies the item's fields after `query`, so `query` always leads the
                        // object.
                        recipes(context, catalog, locale, item, each, plan(at), spent).forEach { (k, v) -> put(k, v) }
                    }
                } catch (e: ToolError) {
                    // One item's failure becomes an error entry and leaves the other items'
                    // results intact.
                    buildJsonObject { put("query", item); put("error", e.message ?: "") }
                }
            }
            val element = buildJsonObject { put("results", JsonArray(results)) }
            return ToolOutput(element, summary(context, results))
        }

        private fun summary(context: ToolContext, results: List<JsonObject>): String {
            // Counts the recipes shown plus those cut off; 5 shown with `more_recipes` 2 gives 7.
            // Error entries add nothing.
            val count = results.sumOf { ((it["recipes"] as? JsonArray)?.size ?: 0) + (it.int("more_recipes") ?: 0) }
            return if (count == 0) context.lang.text("summary.recipes_none")
            else context.lang.text("summary.recipes", "count" to count)
        }

        /** One item's recipes: Bukkit's own, those expansions add, and special ones, at most [most] of them. */
        private fun recipes(context: ToolContext, catalog: Catalog, locale: String,
                            asked: String, most: Int, plan: Int? = null,
                            spent: MutableMap<String, Int> = mutableMapOf()): JsonObject {
            // Normalizing first lets the potion check match spelled variants of the bottle names.
            val item = Names.normalize(asked)
            if (item in POTIONS) throw ToolError("potions are brewed: call get_brewing_recipe with the potion, like night_vision")
            // Resolution order: a real item material looked up as ITEM, then a custom entry by
            // normalized name, then a localized name through `resolve`. If all fail, names
            // mentioning "potion" get the brewing hint and others get the catalog's message.
            val entry = Material.matchMaterial(item)
                ?.takeUnless { it.name.startsWith("LEGACY_") || !it.isItem || it.isAir }
                ?.let { catalog.find(it.key.key, Catalog.Kind.ITEM) }
                ?: catalog.find(item, Catalog.Kind.CUSTOM)
                ?: catalog.resolve(asked, locale)
                ?: throw ToolError(if (item.contains("potion"))
                    "potions are brewed: call get_brewing_recipe with the potion, like night_vision"
                else catalog.missing(asked, locale))
            if (entry.kind == Catalog.Kind.POTION)
                throw ToolError("potions are brewed: call get_brewing_recipe with ${entry.id}")
            // Items only a brewing stand makes are sent to the brewing tool as well.
            if (entry.kinds == setOf("brewing"))
                throw ToolError("potions are brewed: ${entry.id} comes from a brewing stand; call get_brewing_recipe with ${entry.id}")
            // A custom item's Bukkit recipes are read from its base item.
            val base = if (entry.kind == Catalog.Kind.CUSTOM) entry.base ?: "air" else entry.id
            // getRecipesFor matches on material, so the id filter keeps only recipes whose result
            // is this exact entry. A custom item and its plain base therefore do not share
            // recipes. Kinds `describe` cannot describe are dropped.
            val own = Material.matchMaterial(base).takeUnless { it == null || it.isAir }
                ?.let { Bukkit.getRecipesFor(ItemStack(it)) }.orEmpty()
                .filter { Catalogs.id(it.result) == entry.id }.mapNotNull(::describe)
            // Recipes that expansions declare for this item.
            val extra = context.features.expansions?.items().orEmpty()
                .filter { it.second.id() == entry.id }.flatMap { (_, info) -> info.recipes().mapNotNull { Catalog.describe(it) } }
            // Special recipes are chosen by which `minecraft` recipe keys the server has.
            val special = SpecialRecipes.forItem(entry.id, specialKeys(context))
            // All kinds are joined before truncating, so the count of the rest covers every kind.
            val everything = own + extra + special
            val found = everything.take(most)
            return buildJsonObject {
                put("item", entry.id)
                catalog.name(entry, locale)?.let { put("name", it) }
                // Vanilla entries carry no `source` field.
                if (entry.source != "minecraft") put("source", entry.source)
                put("recipes", JsonArray(found))
                if (everything.size > found.size) put("more_recipes", everything.size - found.size)
                // Firework details are added only when special recipes exist for a firework item.
                if (entry.id in SpecialRecipes.FIREWORK_ITEMS && special.isNotEmpty()) {
                    put("fireworks", SpecialRecipes.fireworks())
                }
                // A failed plan is reported in place of the plan rather than failing the lookup.
                if (plan != null) put("plan", try {
                    // The same `spent` map goes to every plan in this call, in the order the items
                    // were asked.
                    Crafting.look(context, entry.id, plan, spent)
                } catch (e: ToolError) {
                    buildJsonObject { put("error", e.message ?: "") }
                })
            }
        }

        /** The keys of the server's recipes in the `minecraft` namespace, without the namespace. */
        private fun specialKeys(context: ToolContext): Set<String> =
            Bukkit.recipeIterator().asSequence()
                .mapNotNull { (it as? Keyed)?.key?.takeIf { key -> key.namespace == "minecraft" }?.key }.toSet()

        /** One recipe ingredient as text. */
        private fun choice(choice: RecipeChoice): String = when (choice) {
            is RecipeChoice.MaterialChoice -> choice.choices.toSet().let { materials ->
                // A set of several items that matches an item tag is named by the tag.
                if (materials.size > 1) tags[materials]?.let { "#$it (any of ${materials.size})" }
                    ?: alternatives(materials.map { it.key.key })
                else alternatives(materials.map { it.key.key })
            }
            // Potion bottles are named by what they hold.
            is RecipeChoice.ExactChoice -> alternatives(choice.choices.map {
                // Distinct runs after labelling, so bottles with the same label appear once.
                if (it.type in POTION_ITEMS) Catalogs.bottle(it).label else Catalogs.id(it)
            }.distinct())
            else -> choice.itemStack.type.key.key
        }

        /** Any of the given ids; a long list is cut to its first six and a count of the rest. */
        private fun alternatives(ids: List<String>) = if (ids.size <= MAX_HITS) ids.joinToString(" | ")
            else "${ids.take(6).joinToString(" | ")} | … ${ids.size - 6} more"

        /** Describes one Bukkit recipe, or null for a kind it does not know. */
        private fun describe(recipe: org.bukkit.inventory.Recipe): JsonObject? = buildJsonObject {
            // `makes` appears only when one craft yields more than one item.
            if (recipe.result.amount > 1) put("makes", recipe.result.amount)
            when (recipe) {
                is ShapedRecipe -> {
                    put("type", "crafting_shaped")
                    put("shape", buildJsonArray { recipe.shape.forEach { add(JsonPrimitive(it)) } })
                    put("key", buildJsonObject {
                        // Slots with a null ingredient are left out of the key.
                        recipe.choiceMap.forEach { (symbol, ingredient) -> ingredient?.let { put(symbol.toString(), choice(it)) } }
                    })
                }
                is ShapelessRecipe -> {
                    put("type", "crafting_shapeless")
                    put("ingredients", buildJsonArray { recipe.choiceList.forEach { add(JsonPrimitive(choice(it))) } })
                }
                is CookingRecipe<*> -> {
                    // The type comes from the runtime class name; a class named
                    // CraftBlastingRecipe gives "blasting".
                    put("type", recipe.javaClass.simpleName.removePrefix("Craft").removeSuffix("Recipe").lowercase())
                    put("input", choice(recipe.inputChoice))
                    // Cooking time is in ticks at 20 per second, so 200 ticks gives 10.0.
                    put("seconds", recipe.cookingTime / 20.0)
                    put("experience", recipe.experience)
                }
                is StonecuttingRecipe -> {
                    put("type", "stonecutting")
                    put("input", choice(recipe.inputChoice))
                }
                is TransmuteRecipe -> {
                    put("type", "crafting_transmute")
                    put("input", choice(recipe.input))
                    put("material", choice(recipe.material))
                    put("does", "the input and the material anywhere in the grid; the input keeps what it holds, its name, and its enchantments, and takes the new look")
                }
                is SmithingTransformRecipe -> {
                    put("type", "smithing")
                    put("template", choice(recipe.template))
                    put("base", choice(recipe.base))
                    put("addition", choice(recipe.addition))
                }
                else -> return null
            }
        }
    }

    private val advancements = object : ClientTool<ToolContext> {
        override val name = "get_advancements"
        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            // The tool needs a player, because progress is read per player.
            val player = context.requirePlayer()
            val filter = (args["filter"] as? JsonPrimitive)?.contentOrNull?.lowercase() ?: "todo"
            if (filter !in setOf("todo", "done", "all")) throw ToolError("filter must be todo, done, or all")
            val done = mutableListOf<JsonObject>()
            val todo = mutableListOf<JsonObject>()
            for (advancement in Bukkit.advancementIterator()) {
                val key = advancement.key.key
                // Advancements without a display and recipe-unlock keys are skipped.
                val display = advancement.display ?: continue
                if (key.startsWith("recipes/")) continue
                val progress = player.getAdvancementProgress(advancement)
                if (display.isHidden && !progress.isDone) continue // hidden stays a surprise until earned

                val entry = buildJsonObject {
                    put("key", key)
                    put("title", display.title)
                    // Unfinished ones always carry a description; finished ones only when `detail`
                    // is true.
                    if (!progress.isDone || args.bool("detail") == true) put("description", display.description)
                }
                when {
                    progress.isDone -> done.add(entry)
                    // Started advancements are inserted at the front, the latest found first, so
                    // they survive the MAX_TODO cut ahead of untouched ones.
                    progress.awardedCriteria.isNotEmpty() -> todo.add(0, buildJsonObject {
                        entry.forEach { (k, v) -> put(k, v) }
                        put("started", true)
                        steps(advancement, progress)?.let { put("progress", it) }
                    })
                    else -> todo.add(entry)
                }
            }

            val result = buildJsonObject {
                put("done_count", done.size)
                put("todo_count", todo.size)
                if (filter != "todo") put("done", JsonArray(done.take(MAX_ADVANCEMENTS)))
                if (filter != "done") put("todo", JsonArray(todo.take(MAX_TODO)))
            }
            return ToolOutput(result, context.lang.text("summary.advancements", "done" to done.size, "todo" to todo.size))
        }
    }

    /** Looks items up in the catalog by one or more queries. */
    private val search = object : ClientTool<ToolContext> {
        override val name = "search_items"
        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            // The `item` fallback is cut to 64 characters and read as one query.
            val wanted = args.asked("queries", "query", MAX_QUERIES)
                ?: args.string("item")?.take(64)?.let(::listOf)
                ?: throw ToolError("say what to look for")
            val catalog = Catalogs.build(context)
            val locale = context.nameLocale
            // A given `limit` overrides the default caps on both paths.
            val answer = if (args["queries"] == null) catalog.answer(wanted.single(), locale, args.int("limit") ?: MAX_HITS)
                else catalog.answers(wanted, locale, args.int("limit") ?: if (wanted.size == 1) MAX_HITS else MAX_HITS_EACH)
            // Several queries answer with a `results` array; a single answer is wrapped as a
            // one-element list so counting works the same way.
            val results = (answer["results"] as? JsonArray)?.map { it as JsonObject } ?: listOf(answer)
            val count = results.sumOf { (it["matches"] as? JsonArray)?.size ?: 0 }
            val s = if (count == 0) context.lang.text("summary.items_none")
                else context.lang.text("summary.items_found", "count" to count)
            return ToolOutput(answer, s)
        }
    }

    /**
     * The list order fixes the order in which the tools are offered.
     */
    val all: List<ClientTool<ToolContext>> = listOf(recipes, advancements, search)

    /** Requirements with an awarded criterion out of all of them, as "1/3"; null when there are fewer than two. */
    private fun steps(advancement: Advancement, progress: AdvancementProgress): String? {
        // Each requirement is a group of criteria, and any one of them satisfies it.
        val requirements = advancement.requirements.requirements
        if (requirements.size < 2) return null
        val awarded = progress.awardedCriteria
        // Requirements [[a],[b,c],[d]] with c awarded give "1/3".
        val done = requirements.count { req -> req.requiredCriteria.any { it in awarded } }
        return "$done/${requirements.size}"
    }
}
