package chat.allay.spigot.tools

import chat.allay.core.tools.Button
import chat.allay.core.tools.Catalog
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.InlineButtons
import chat.allay.core.tools.Names
import chat.allay.core.tools.ToolError

import org.bukkit.Material
import org.bukkit.entity.Player

/** What the game makes of the model's words for things in the world: items, and the buttons it writes inline. */
object InteractTools {
    /** The ids of every item the server knows. */
    val itemIds: Collection<String> by lazy {
        Material.entries.filter { it.isItem && !it.isAir && !it.name.startsWith("LEGACY_") }.map { it.key.key }
    }

    /** The item [name] stands for; a [ToolError] naming close ones when none. */
    fun material(name: String): Material {
        val id = Names.normalize(name)
        return Material.matchMaterial(id)?.takeIf { it.isItem && !it.isAir && !it.name.startsWith("LEGACY_") }
            ?: throw ToolError(Names.missing(id, itemIds))
    }

    /** An item whose recipes a menu shows: its catalog [id], and the server item [base] whose recipes are read. */
    data class RecipeTarget(val id: String, val base: Material)

    /**
     * The item [item] names, as a recipe menu takes it: a game item by its id, a custom item by its base item,
     * else any item by its name in some language; a [ToolError] when none, or when it has no base to read.
     */
    fun recipeTarget(catalog: Catalog, item: String): RecipeTarget {
        val id = Names.normalize(item)
        val entry = Material.matchMaterial(id)?.takeIf { it.isItem && !it.isAir }
            ?.let { catalog.find(it.key.key, Catalog.Kind.ITEM) }
            ?: catalog.find(id, Catalog.Kind.CUSTOM)
            ?: catalog.resolve(item, null, setOf(Catalog.Kind.ITEM, Catalog.Kind.CUSTOM))
            ?: throw ToolError(catalog.missing(item, null, setOf(Catalog.Kind.ITEM, Catalog.Kind.CUSTOM)))
        val base = if (entry.kind == Catalog.Kind.CUSTOM) entry.base else entry.id
        val material = base?.let(Material::matchMaterial)?.takeUnless { it.isAir }
            ?: throw ToolError("${entry.id} has no recipe on this server")
        return RecipeTarget(entry.id, material)
    }

    /**
     * The button an inline [tag] stands for, checked against [player]'s world as it is now; a [ToolError] for a
     * kind the game doesn't know or a value that names nothing.
     */
    fun fromTag(context: ToolContext, player: Player, tag: InlineButtons.Part.Tag): Button {
        val label = tag.label
        val value = tag.value.trim()
        val words = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
        fun need(what: String) = value.ifEmpty { throw ToolError("the ${tag.kind} button needs $what") }
        return when (tag.kind) {
            "point" -> {
                // "x y z", or "x y z dimension".
                val (x, y, z) = words.take(3).mapNotNull { it.toDoubleOrNull()?.toInt() }.takeIf { it.size == 3 }
                    ?: throw ToolError("the point button needs x y z")
                Button.Point(label, x, y, z, words.getOrNull(3)?.let(Dimensions::parse))
            }
            "follow" -> {
                // The button keeps the real name, which the model may only know by its label.
                val target = context.playerNamed(need("a player"))?.takeIf { Locator.shows(player, it) }
                    ?: throw ToolError("no player $value in sight")
                Button.Follow(label, target.name)
            }
            "recipe" -> {
                recipeTarget(Catalogs.build(context), need("an item"))
                Button.Recipe(label, value)
            }
            "enchants" -> Button.Enchants(label)
            // A form in the name (splash_potion_of_healing) is read where the chain is made.
            "brewing" -> Button.Brewing(label, need("a potion"))
            "anvil" -> Button.Anvil(label, words.map { it.toIntOrNull() ?: throw ToolError("anvil slots are numbers") }
                .ifEmpty { null })
            "villagers" -> Button.Villagers(label, value.ifEmpty { null }?.also { material(it) })
            "read_book", "take_book" -> {
                context.features.books.find(player.uniqueId, need("a book id")) ?: throw ToolError("no book $value")
                if (tag.kind == "read_book") Button.ReadBook(label, value) else Button.TakeBook(label, value)
            }
            "reply" -> Button.Reply(label, context.requireTask().id, need("the reply"))
            "pick" -> Button.Pick(label, need("an action"))
            "undo" -> Button.Undo(label)
            "ask" -> Button.Ask(label, need("a question"))
            "command" -> Button.Command(label, "/" + need("a command").removePrefix("/"))
            "say" -> Button.Say(label, need("a text"))
            "note" -> Button.Note(label, need("a text"))
            "copy" -> Button.Copy(label, need("a text"))
            "chat_mode" -> Button.ChatMode(label, value.lowercase() != "off")
            "hide_tips" -> Button.HideTips(label)
            "stop_question" -> Button.StopQuestion(label)
            "stop_agent" -> Button.StopAgent(label, value.ifEmpty { null })
            else -> throw ToolError("no ${tag.kind} button")
        }
    }
}
