/*
 * Carries out inline chat button presses for a player inside the game. It draws trails to
 * coordinates or to other players, opens the recipe, enchantment, brewing, anvil and villager
 * menus, and hands out stored books. Replies, picks and undo are passed on to the automation
 * feature. check turns a button tag into a Button through InteractTools, and press then dispatches
 * on the Button's type. Each menu opener checks its input first and, when that fails, sends a
 * localized message and returns instead of opening a menu.
 */
package chat.allay.spigot

import chat.allay.core.Clicks
import chat.allay.core.Lang
import chat.allay.core.Legacy
import chat.allay.core.PlayerAudience
import chat.allay.core.Run
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.Button
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Facts
import chat.allay.core.tools.InlineButtons
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.TrailNotes
import chat.allay.spigot.menus.AnvilPlanMenu
import chat.allay.spigot.menus.BrewingMenu
import chat.allay.spigot.menus.EnchantMenu
import chat.allay.spigot.menus.RecipeMenu
import chat.allay.spigot.menus.VillagerMenu
import chat.allay.spigot.tools.Anvils
import chat.allay.spigot.tools.BookItems
import chat.allay.spigot.tools.BrewingRecipes
import chat.allay.spigot.tools.Catalogs
import chat.allay.spigot.tools.Features
import chat.allay.spigot.tools.InteractTools
import chat.allay.spigot.tools.Locator
import chat.allay.spigot.tools.ToolContext
import chat.allay.spigot.tools.Trails
import chat.allay.spigot.tools.Villagers
import chat.allay.spigot.tools.id
import kotlin.math.hypot
import kotlin.math.roundToLong
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/** Carries out button presses on the game side. */
class GameClicks(private val plugin: JavaPlugin, private val features: Features) : Clicks.Game {
    /**
     * A getter rather than a stored value, so each access reads the current config through
     * features.config().
     */
    private val ui get() = features.config().ui

    private fun lang(player: Player): Lang = features.locales.of(player)

    /**
     * The ToolContext carries the run's sender, task and others, so a tag resolves in the context
     * of the run that produced it.
     */
    override fun check(run: Run, player: PlayerAudience, tag: InlineButtons.Part.Tag): Button = InteractTools.fromTag(ToolContext(run.sender, features, task = run.task, others = run.others), player.player, tag)

    override fun press(player: PlayerAudience, button: Button) {
        val bukkit = player.player
        val lang = lang(bukkit)
        // Book buttons look the book up by the presser's unique id, so a player can only read or
        // take books found under their own id.
        when (button) {
            is Button.Point -> point(bukkit, button)
            is Button.Follow -> follow(bukkit, button)
            is Button.Recipe -> recipe(bukkit, button.item)
            is Button.Enchants -> enchants(bukkit)
            is Button.Brewing -> brewing(bukkit, button.potion, button.form)
            is Button.Anvil -> anvil(bukkit, button.slots, button.target)
            is Button.Villagers -> villagers(bukkit, button.item)
            is Button.ReadBook -> features.books.find(bukkit.uniqueId, button.book)
                ?.let { bukkit.openBook(BookItems.item(it, ui.bookAuthor)) }
                ?: lang.send(bukkit, "buttons.book_gone")
            is Button.TakeBook -> features.books.find(bukkit.uniqueId, button.book)?.let { book ->
                bukkit.inventory.addItem(BookItems.item(book, ui.bookAuthor)).values.forEach { leftover ->
                    bukkit.world.dropItemNaturally(bukkit.location, leftover)
                }
                // Reached only when the book was found. Anything addItem could not fit into the
                // inventory has already been dropped at the player's location by this point.
                lang.send(bukkit, "buttons.book_taken")
            } ?: lang.send(bukkit, "buttons.book_gone")
            is Button.Reply -> features.automation.reply(bukkit, button.task, button.label, button.reply)
            is Button.Pick -> features.automation.picking.button(bukkit, button.action)
            is Button.Undo -> try {
                // Restores with the configured undoMinutes window; a ToolError from the restore is
                // turned into the not_restored message below.
                val restored = features.automation.undo.restore(bukkit, features.config().automation.undoMinutes)
                // A positive chest count picks the message with the count; zero restored chests
                // falls back to the inventory-only message.
                if (restored.chests > 0) lang.send(bukkit, "automation.restored", "count" to restored.chests)
                else lang.send(bukkit, "automation.restored_inventory")
            } catch (error: ToolError) {
                // A ToolError with no message is reported with an empty reason.
                lang.send(bukkit, "automation.not_restored", "reason" to (error.message ?: ""))
            }
            // Nothing to do in the game for these.
            is Button.Ask, is Button.Command, is Button.Say, is Button.Note, is Button.Copy,
            is Button.ChatMode, is Button.HideTips, is Button.StopQuestion, is Button.StopAgent -> Unit
        }
    }

    /**
     * Shows a trail to the button's block coordinates and reports the horizontal distance and
     * compass direction to it.
     */
    private fun point(player: Player, button: Button.Point) {
        // A point in another dimension can't be shown.
        val elsewhere = button.dimension?.let { dimension ->
            Dimensions.normalize(dimension) != Dimensions.id(player.world)
        } ?: false
        // elsewhere is false when the button names no dimension, so such points are always shown
        // in the player's current world.
        if (elsewhere) { lang(player).send(player, "buttons.other_dimension"); return }
        // Adding 0.5 to x and z aims at the block's centre, not its corner; for example x = 10
        // becomes 10.5, while y stays 10.0.
        val target = Location(player.world, button.x + 0.5, button.y.toDouble(), button.z + 0.5)
        val lang = lang(player)
        val config = features.config()
        val audience = player.audience
        // The dimension is captured now so that the ended callback reports the world the trail was
        // started in.
        val dimension = Dimensions.id(player.world)
        Trails.show(plugin, player, target, config.tools.wayClock(), bar = Trails.bar(config, player, lang),
            ended = { TrailNotes.ended(lang, audience, it, features.clicks(), button.x, button.y, button.z, dimension) },
            arrived = { TrailNotes.arrived(lang, audience, it) })
        // Only x and z count toward the distance: dx = 3 and dz = 4 give hypot = 5, whatever the
        // height difference.
        val dx = target.x - player.location.x
        val dz = target.z - player.location.z
        lang.send(player, "buttons.path_shown",
            "distance" to hypot(dx, dz).roundToLong(), "direction" to lang.text("directions.${Facts.direction(dx, dz)}"))
    }

    private fun follow(player: Player, button: Button.Follow) {
        val lang = lang(player)
        // A player who isn't found and one that Locator.shows rejects get the same player_hidden
        // message.
        val target = Locator.named(player, button.player)?.takeIf { Locator.shows(player, it) }
        if (target == null) {
            lang.send(player, "buttons.player_hidden", "name" to button.player)
            return
        }
        val config = features.config()
        Trails.follow(plugin, player, target, config.tools.followSeconds, bar = Trails.bar(config, player, lang),
            found = { lang.send(player, "messages.found", "name" to target.name) },
            lost = { lang.send(player, "messages.trail_lost", "name" to target.name) },
            ended = { TrailNotes.followEnded(lang, player.audience, target.name, features.clicks()) })
        // Unlike point, the distance here is the full 3D Location.distance, while the direction
        // still uses only dx and dz.
        val dx = target.location.x - player.location.x
        val dz = target.location.z - player.location.z
        lang.send(player, "buttons.path_to_player",
            "name" to target.name, "distance" to target.location.distance(player.location).roundToLong(),
            "direction" to lang.text("directions.${Facts.direction(dx, dz)}"))
    }

    /** Opens the recipe menu for the item, or says why it can't. */
    fun recipe(player: Player, item: String) {
        // The catalog is built again on each call; any ToolError from resolving the name becomes
        // the unknown_item message.
        val target = try { InteractTools.recipeTarget(Catalogs.build(features.expansions, features.names()), item) }
        catch (e: ToolError) { lang(player).send(player, "messages.unknown_item", "item" to item); return }
        // A known item with no recipes gets a message instead of an empty menu.
        if (RecipeMenu.recipesFor(target).isEmpty()) { lang(player).send(player, "messages.no_recipe"); return }
        RecipeMenu(player, lang(player), target).open()
    }

    /** Opens the enchantments for the item in the player's hand. */
    fun enchants(player: Player) {
        // Air, books and enchanted books all count as not holding an item.
        val item = player.inventory.itemInMainHand.takeIf {
            !it.type.isAir && it.type != Material.BOOK && it.type != Material.ENCHANTED_BOOK
        }
        if (item == null) { lang(player).send(player, "messages.hold_item"); return }
        if (EnchantMenu.applicable(item).isEmpty()) { lang(player).send(player, "messages.no_enchants"); return }
        // The menu receives a clone, so changes it makes to its item don't reach the stack in the
        // player's hand.
        EnchantMenu(player, lang(player), item.clone()).open()
    }

    /** Opens the brewing chain for the potion, or says there is none. */
    fun brewing(player: Player, potion: String, form: String?) {
        val lang = lang(player)
        val path = try {
            val (targets, bottle) = BrewingRecipes.target(player.server, potion, form)
            // A null chain makes path null, the same as a ToolError thrown by the target lookup.
            Brewing.chain(targets, bottle)?.let { bottle to it }
        } catch (e: ToolError) { null }
        if (path == null) {
            // The localized text is built with a NUL character where the potion goes, and the raw
            // potion name is passed separately to Legacy.withText.
            player.sendMessage(Legacy.withText(lang.text("messages.no_brewing", "potion" to "\u0000"), potion))
            return
        }
        BrewingMenu(player, lang, path.first, path.second).open()
    }

    /** Opens the anvil plan for the slots, or says there is nothing to plan. */
    fun anvil(player: Player, slots: List<Int>?, target: Int? = null) {
        val plan = try {
            // When no target slot is given, the slot of the currently held item is used.
            Anvils.plan(player, slots, target ?: player.inventory.heldItemSlot)
        } catch (error: ToolError) {
            // A ToolError from planning is reported as the player not holding an item.
            lang(player).send(player, "messages.hold_item"); return
        }
        // A null plan means there was nothing to plan, which is a different message from the error
        // above.
        if (plan == null) { lang(player).send(player, "messages.anvil_nothing"); return }
        AnvilPlanMenu(player, lang(player), plan).open()
    }

    /** Opens the trades of the villagers around the player, optionally for one item. */
    fun villagers(player: Player, item: String?) {
        // material is null both when no item was given and when the name fails to resolve, so
        // Villagers.around receives the same null in both cases.
        val material = item?.let { runCatching { InteractTools.material(it) }.getOrNull() }
        val villagers = Villagers.around(player, features.villagerRadius(), material)
        if (villagers.isEmpty()) { lang(player).send(player, "messages.no_villagers"); return }
        // The plugin is passed to the menu, unlike the other menus opened here.
        VillagerMenu(player, plugin, lang(player), villagers).open()
    }
}
