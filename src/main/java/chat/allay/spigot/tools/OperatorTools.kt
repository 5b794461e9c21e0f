package chat.allay.spigot.tools

import chat.allay.core.tools.Catalog
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Facts
import chat.allay.core.tools.Fireworks
import chat.allay.core.tools.Names
import chat.allay.core.tools.OperatorArgs
import chat.allay.core.tools.SpecialRecipes
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.core.tools.double
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.math.floor

import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.World
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.EnchantmentStorageMeta
import org.bukkit.inventory.meta.PotionMeta
import org.bukkit.potion.PotionEffect

/**
 * Tools that only players with op may call. Every tool checks op itself
 * before its body runs.
 */
object OperatorTools {

    /** The refusal for a caller without op. */
    const val NOT_OPERATOR = "only operators can do this"

    /**
     * Hands the player an item, optionally with a potion, enchantments or a
     * firework shape ([template]), in as many stacks as the count needs.
     */
    private val give = tool("give_item") { context, player, args ->
        val id = OperatorArgs.id(args.string("item")) ?: throw ToolError("item is required")
        val potion = args.string("potion")
        val firework = args["firework"] as? JsonObject
        val template = template(context, id, potion, firework)
        val count = OperatorArgs.count(args.int("count"))

        // All enchantments are resolved before any stack is made, so one unknown name hands out
        // nothing and lists close matches instead.
        val enchantments = (args["enchantments"] as? JsonObject)?.map { (name, level) ->
            val canonical = OperatorArgs.id(name) ?: name
            val enchant = Registry.ENCHANTMENT.get(key(canonical))
                ?: throw ToolError(
                    "there is no enchantment called $canonical; close ones: " +
                        (Names.close(canonical, keys(Registry.ENCHANTMENT)).joinToString().ifEmpty { "none" }),
                )
            enchant to OperatorArgs.enchantmentLevel((level as? JsonPrimitive)?.content?.toIntOrNull())
        }.orEmpty()

        // Clamped to at least 1 so every pass hands out at least one item; a maximum stack size of
        // 0 would leave the loop stuck with the same count forever.
        val stackSize = template.maxStackSize.coerceAtLeast(1)
        var left = count
        var dropped = 0
        while (left > 0) {
            // Each stack is a fresh clone, so enchantments are never added twice to the shared
            // template.
            val stack = template.clone().apply { amount = minOf(stackSize, left) }
            // Enchanted books store the enchantments rather than carry them; true lifts the level
            // cap, as the unsafe call does for other items.
            val book = stack.itemMeta as? EnchantmentStorageMeta
            if (book != null) {
                enchantments.forEach { (enchant, level) -> book.addStoredEnchant(enchant, level, true) }
                stack.itemMeta = book
            } else {
                enchantments.forEach { (enchant, level) -> stack.addUnsafeEnchantment(enchant, level) }
            }
            // The count goes down by the whole stack whether it fits or is dropped. For example,
            // 100 items with a stack size of 64 go out as 64 and then 36.
            left -= stack.amount
            // What does not fit is dropped at the player's feet and counted
            // in the result.
            player.inventory.addItem(stack).values.forEach {
                dropped += it.amount
                player.world.dropItemNaturally(player.location, it)
            }
        }
        val name = Catalogs.id(template)
        ToolOutput(
            buildJsonObject {
                put("item", name)
                if (potion != null) put("potion", (template.itemMeta as? PotionMeta)?.basePotionType?.key?.key)
                put("count", count)
                if (dropped > 0) put("dropped_at_feet", dropped)
            },
            context.lang.text("summary.given", "item" to name, "count" to count),
        )
    }

    /** Moves the player to another online player, or to a point in a dimension. */
    private val teleport = tool("teleport") { context, player, args ->
        val to = args.string("player")
        val target = if (to != null) {
            (context.playerNamed(to) ?: player.server.getPlayerExact(to))?.takeIf { it.isOnline }?.location
                ?: throw ToolError("player $to is offline")
        } else {
            val world = worldFor(player, args.string("dimension"))
            val x = args.double("x")
            val z = args.double("z")
            if (x == null || z == null) throw ToolError("give either player, or x and z (and y when known)")
            // Either coordinate beyond 29,999,984 in magnitude is refused before the height lookup
            // runs.
            if (kotlin.math.abs(x) > 29_999_984 || kotlin.math.abs(z) > 29_999_984) {
                throw ToolError("the point is outside the world")
            }
            // With no y, land on top of the highest block of the column.
            val y = args.double("y") ?: (world.getHighestBlockYAt(floor(x).toInt(), floor(z).toInt()) + 1.0)
            // Points up to 64 blocks above the build limit are allowed, so the player can be
            // placed in open air.
            if (y < world.minHeight || y > world.maxHeight + 64) {
                throw ToolError("y must be ${world.minHeight}–${world.maxHeight + 64}")
            }
            Location(world, x, y, z, player.location.yaw, player.location.pitch)
        }
        if (!player.teleport(target)) throw ToolError("the server refused the teleport")
        // Danger is read at the target after the move, so it describes where the player now
        // stands.
        val trouble = danger(target)
        ToolOutput(
            buildJsonObject {
                put("x", target.blockX)
                put("y", target.blockY)
                put("z", target.blockZ)
                put("dimension", Dimensions.id(target.world!!))
                // surface is reported only when y was derived rather than given.
                if (to == null && args.double("y") == null) put("surface", true)
                put("safe", trouble == null)
                trouble?.let { put("danger", it) }
            },
            to?.let { context.lang.text("summary.teleported_to_player", "player" to it) }
                ?: context.lang.text("summary.teleported", "x" to target.blockX, "y" to target.blockY, "z" to target.blockZ),
        )
    }

    /** Sets the game mode and reports the one the player actually ended up in. */
    private val gamemode = tool("set_gamemode") { context, player, args ->
        val mode = OperatorArgs.gamemode(args.string("mode"))
        player.gameMode = GameMode.valueOf(mode.uppercase())
        // Read back after setting, since the mode may not change; a mismatch is reported as an
        // error.
        val now = player.gameMode.name.lowercase()
        ToolOutput(
            buildJsonObject {
                put("mode", now)
                if (now != mode) put("blocked", "a plugin or the world kept the player in $now")
            },
            context.lang.text("summary.gamemode", "mode" to now),
            refused = now != mode,
        )
    }

    private val heal = tool("heal") { context, player, _ ->
        val max = player.getAttribute(Attribute.MAX_HEALTH)?.value ?: 20.0
        player.health = max
        player.foodLevel = 20
        player.saturation = 20f
        player.fireTicks = 0
        // Only effects whose key, without namespace, is listed as harmful are removed. Helpful
        // effects stay.
        val cured = player.activePotionEffects.filter { it.type.key.key in OperatorArgs.HARMFUL }
        cured.forEach { player.removePotionEffect(it.type) }
        ToolOutput(
            buildJsonObject {
                put("health", Facts.round1(max))
                if (cured.isNotEmpty()) put("cleared_effects", buildJsonArray { cured.forEach { add(JsonPrimitive(it.type.key.key)) } })
            },
            context.lang.text("summary.status", "health" to Facts.round1(max), "max" to Facts.round1(max), "food" to 20),
        )
    }

    /** Applies one potion effect, or clears all active ones. */
    private val effect = tool("apply_effect") { context, player, args ->
        if (args.bool("clear") == true) {
            // Counted before removal, so the result reports how many were cleared.
            val count = player.activePotionEffects.size
            player.activePotionEffects.forEach { player.removePotionEffect(it.type) }
            return@tool ToolOutput(buildJsonObject { put("cleared", count) }, context.lang.text("summary.effects_cleared", "count" to count))
        }
        val id = OperatorArgs.id(args.string("effect")) ?: throw ToolError("effect is required, or clear: true")
        val type = Registry.EFFECT.get(key(id))
            ?: throw ToolError("there is no effect called $id; close ones: " + (Names.close(id, keys(Registry.EFFECT)).joinToString().ifEmpty { "none" }))
        val seconds = OperatorArgs.effectSeconds(args.int("seconds"))
        val level = OperatorArgs.effectLevel(args.int("level"))
        // Seconds become ticks and the level becomes a zero-based amplifier, so level 2 for 30 s
        // becomes PotionEffect(type, 600, 1).
        player.addPotionEffect(PotionEffect(type, seconds * 20, level - 1))
        // A stronger or longer effect already active may be kept; the result
        // reports what is active now.
        val now = player.getPotionEffect(type)
        val nowLevel = now?.let { it.amplifier + 1 } ?: level
        // A negative duration is reported as -1 (without end); otherwise ticks become whole
        // seconds, so 610 ticks report as 30.
        val nowSeconds = if (now != null) (now.duration.takeIf { it >= 0 } ?: -1).let { if (it < 0) -1 else it / 20 } else seconds
        ToolOutput(
            buildJsonObject {
                put("effect", id)
                put("seconds", nowSeconds)
                put("level", nowLevel)
                // The request counts as overridden when the active effect is stronger, never ends,
                // or lasts longer than asked.
                if (nowLevel > level || nowSeconds < 0 || nowSeconds > seconds) put("kept_stronger", true)
            },
            context.lang.text("summary.effect", "effect" to id, "level" to nowLevel, "seconds" to nowSeconds),
        )
    }

    /** Sets the time and reports whether it stays or was changed back. */
    private val time = tool("set_time") { context, player, args ->
        val raw = (args["time"] as? JsonPrimitive)?.content
        val ticks = OperatorArgs.time(raw)
        // Set on the overworld when the server has one (see [skyWorld]).
        val world = skyWorld(player)
        world.time = ticks
        // Read back so a time that was held elsewhere shows up as overridden.
        val now = world.time
        ToolOutput(
            buildJsonObject {
                put("time", now)
                put("world", Dimensions.id(world))
                // The first of these rule names that this server knows decides the answer. Null
                // means neither is known, and no note is added.
                if (rule(world, "advance_time", "do_daylight_cycle") == false) {
                    put("frozen", "the daylight cycle is off, so the time stays here")
                }
                if (now != ticks) put("overridden", "a plugin kept the time at $now")
            },
            context.lang.text("summary.time", "ticks" to now),
            refused = now != ticks,
        )
    }

    /** Sets the weather and reads back what the sky actually does. */
    private val weather = tool("set_weather") { context, player, args ->
        val kind = OperatorArgs.weather(args.string("weather"))
        val ticks = OperatorArgs.weatherSeconds(args.int("seconds")) * 20
        // Set on the overworld when the server has one (see [skyWorld]).
        val world = skyWorld(player)
        if (kind == "clear") {
            world.setStorm(false)
            world.isThundering = false
            world.clearWeatherDuration = ticks
        } else {
            world.setStorm(true)
            world.weatherDuration = ticks
            world.isThundering = kind == "thunder"
            // Thunder gets its own duration only when thunder was asked for; rain leaves it as it
            // is.
            if (kind == "thunder") world.thunderDuration = ticks
        }
        val now = when {
            // Thunder is checked before rain, so a thundering storm reports as thunder.
            world.isThundering -> "thunder"
            world.hasStorm() -> "rain"
            else -> "clear"
        }
        ToolOutput(
            buildJsonObject {
                put("weather", now)
                put("world", Dimensions.id(world))
                // Reports the requested duration, not one read back from the world.
                put("seconds", ticks / 20)
                if (rule(world, "advance_weather", "do_weather_cycle") == false) {
                    put("frozen", "the weather cycle is off, so it stays $now until changed again")
                }
                if (now != kind) put("overridden", "a plugin kept the weather $now")
            },
            context.lang.text("summary.weather", "weather" to context.lang.text("weather.$now")),
            refused = now != kind,
        )
    }

    val all: List<ClientTool<ToolContext>> = listOf(give, teleport, gamemode, heal, effect, time, weather)

    /** The names of the tools in [all]. */
    val NAMES: Set<String> = all.map { it.name }.toSet()

    /** A tool that refuses callers without op before running [body]. */
    private fun tool(name: String, body: (ToolContext, Player, JsonObject) -> ToolOutput) =
        object : ClientTool<ToolContext> {
            override val name: String = name

            override val operator = true

            override fun run(context: ToolContext, args: JsonObject): ToolOutput {
                val player = context.requirePlayer()
                // Every tool checks op here, after a player is required and before the body sees
                // any argument.
                if (!player.isOp) throw ToolError(NOT_OPERATOR)
                return body(context, player, args)
            }
        }

    private fun key(id: String): NamespacedKey =
        NamespacedKey.fromString(id) ?: throw ToolError("$id is not a valid id")

    private fun keys(registry: org.bukkit.Registry<*>): List<String> =
        registry.mapNotNull { it.key?.key }

    /**
     * A single item of [id] to hand out: a firework item built from [firework]
     * when one is given, a catalog custom item copied from a recipe result, or
     * a plain material, with [potion] as its base potion when asked.
     */
    private fun template(
        context: ToolContext,
        id: String,
        potion: String?,
        firework: JsonObject? = null,
    ): ItemStack {
        // The firework shape is used only when the id is a firework item and a shape was given.
        // Otherwise the id falls through to the catalog and the material lookup.
        if (id in SpecialRecipes.FIREWORK_ITEMS && firework != null) {
            return FireworkItems.of(id, Fireworks.parse(firework, id == "firework_star"), 1)
        }
        val entry = Catalogs.build(context).find(id, Catalog.Kind.CUSTOM)
        if (entry != null) {
            // Copies the first recipe result whose catalog id matches, with the amount reset to 1
            // so the give loop sets the stack sizes.
            return org.bukkit.Bukkit.recipeIterator().asSequence()
                .map { it.result }
                .firstOrNull { !it.type.isAir && Catalogs.id(it) == entry.id }
                ?.clone()?.apply { amount = 1 }
                ?: throw ToolError(
                    "${entry.id} comes from ${entry.source} and has no recipe to copy it from; " +
                        "look for that plugin's own command with search_commands",
                )
        }
        val material = Material.matchMaterial(id)
            ?.takeIf { it.isItem && !it.isAir }
            ?: run {
                // A potion id given as the item gets pointed at the potion argument.
                val asPotion = Registry.POTION.get(key(id))
                if (asPotion != null) {
                    throw ToolError("$id is a potion: pass item potion (or splash_potion, lingering_potion, tipped_arrow) and potion $id")
                }
                throw ToolError(Names.missing(id, InteractTools.itemIds))
            }
        val stack = ItemStack(material)
        if (potion != null) {
            // This check is what makes the PotionMeta cast below hold.
            if (material.key.key !in OperatorArgs.POTION_ITEMS) {
                throw ToolError("potion goes only with ${OperatorArgs.POTION_ITEMS.joinToString()}")
            }
            val canonical = OperatorArgs.id(potion) ?: potion
            val type = Registry.POTION.get(key(canonical))
                ?: throw ToolError("no potion called $canonical; close ones: " + (Names.close(canonical, keys(Registry.POTION)).joinToString().ifEmpty { "none" }))
            val meta = stack.itemMeta as PotionMeta
            meta.basePotionType = type
            stack.itemMeta = meta
        }
        return stack
    }

    private fun worldFor(player: Player, dimension: String?): World {
        // Without a dimension the player's own world is used; a dimension the server lacks is
        // refused.
        val asked = dimension?.let(Dimensions::parse) ?: return player.world
        return player.server.worlds.firstOrNull { Dimensions.id(it) == asked }
            ?: throw ToolError("this server has no $asked world")
    }

    /** What could hurt the player standing at [at], or null when nothing was found. */
    private fun danger(at: Location): String? {
        val block = at.block
        val above = block.getRelative(0, 1, 0)
        // Distance down to the first solid or liquid block, or to the bottom of the world.
        val ground = (1..64).firstOrNull { down ->
            block.getRelative(0, -down, 0).let { it.type.isSolid || it.isLiquid || it.y <= at.world!!.minHeight }
        } ?: 64

        // Lava is looked for at the feet, the head and the block underfoot.
        val environment = listOf(block, above, block.getRelative(0, -1, 0))
        return OperatorArgs.danger(
            feetSolid = !block.isPassable,
            headSolid = !above.isPassable,
            lava = environment.any { it.type == Material.LAVA },
            water = block.isLiquid || above.isLiquid,
            fall = ground - 1,
        )
    }

    /**
     * The player's world when it is an overworld, else the server's first
     * overworld, else the player's world.
     */
    fun skyWorld(player: Player): World {
        val here = player.world
        // Time and weather act on an overworld even when the player is in another dimension, if
        // the server has one.
        if (here.environment == World.Environment.NORMAL) return here
        return player.server.worlds.firstOrNull { it.environment == World.Environment.NORMAL } ?: player.world
    }

    /**
     * The value of the first of [names] that is a boolean game rule known to
     * this server, read in [world]; null when none is.
     */
    private fun rule(world: World, vararg names: String): Boolean? =
        names.firstNotNullOfOrNull { name ->
            NamespacedKey.fromString(name)?.let(Registry.GAME_RULE::get)?.let { rule ->
                world.getGameRuleValue(rule) as? Boolean
            }
        }
}
