/*
 * Serves the model nine read-only tools about a player: their status, inventory, one item in
 * detail, statistics, nearby blocks and entities, what they look at, remembered places, other
 * players and their last death. Each returns a ToolOutput pairing a JSON object for the model with
 * a summary line from the context's language. Eight are built with GoalTool from a block that
 * receives the context, the player and the arguments. get_locations implements ClientTool itself
 * and declares offMain, because it waits on the gateway. Positions go through describe and place,
 * relative to the player's location, and all lists the tools in the order they are handed out.
 */
package chat.allay.spigot.tools

import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Facts
import chat.allay.core.tools.Items
import chat.allay.core.tools.QuickNote
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import chat.allay.spigot.Vanish
import kotlin.math.hypot
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.bukkit.Statistic
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Entity
import org.bukkit.entity.Item
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player

/** Tools about the player and what is around them: status, inventory, statistics, sight, places, players, deaths. */
internal object PlayerTools {
    /** How far blocks are counted around the player, in blocks each way. */
    private const val BLOCKS = 6

    /** How far creatures are listed around the player, and how far the player's sight reaches. */
    private const val SIGHT = 32

    /**
     * Caps on list lengths: block kinds in get_surroundings, entities there, and players in
     * get_nearby_players; past a cap, the remainder is reported as a count (more_entities, more)
     * instead of being listed.
     */
    private const val MAX_KINDS = 30
    private const val MAX_ENTITIES = 20
    private const val MAX_PLAYERS = 20

    /**
     * Falls back to 20.0 for max_health when the player has no MAX_HEALTH attribute.
     */
    private val status = GoalTool("get_player_status") { c, p, _ ->
        val max = p.getAttribute(Attribute.MAX_HEALTH)?.value ?: 20.0
        val at = p.location
        ToolOutput(
            buildJsonObject {
                put("health", Facts.round1(p.health))
                put("max_health", Facts.round1(max))
                put("food", p.foodLevel)
                put("saturation", Facts.round1(p.saturation.toDouble()))
                put("level", p.level)
                // Bukkit's exp is the fraction of the way to the next level, from 0 to 1, so 0.46
                // here reads as nearly half a level and goes through Facts.round1.
                put("progress", Facts.round1(p.exp.toDouble()))
                put("x", at.blockX)
                put("y", at.blockY)
                put("z", at.blockZ)
                put("dimension", Dimensions.id(p.world))
                put("game_mode", p.gameMode.name.lowercase())
                put("effects", buildJsonArray {
                    p.activePotionEffects.forEach { effect ->
                        add(buildJsonObject {
                            put("effect", effect.type.key.key)
                            // Amplifiers count from zero, so an amplifier of 1 is reported as
                            // level 2; duration is in ticks, so 610 ticks becomes 30 seconds, the
                            // half second dropped by integer division.
                            put("level", effect.amplifier + 1)
                            // An effect without end reports -1 seconds.
                            put("seconds", if (effect.isInfinite || effect.duration < 0) -1 else effect.duration / 20)
                        })
                    }
                })
            },
            c.lang.text("summary.status", "health" to Facts.round1(p.health), "max" to Facts.round1(max), "food" to p.foodLevel),
        )
    }

    private val inventory = GoalTool("get_inventory") { c, p, _ ->
        val inv = p.inventory
        // storageContents leaves out the armour and offhand slots, which are read separately below
        // as worn and offhand.
        val storage = inv.storageContents
        val data = storage.data()
        // free counts empty slots, and kinds counts distinct ids, so two stacks of the same item
        // count as one kind.
        val free = data.count { it == null }
        val kinds = data.mapNotNull { it?.id }.toSet().size
        ToolOutput(
            buildJsonObject {
                Items.counts(data).forEach { (key, value) -> put(key, value) }
                put("held_slot", inv.heldItemSlot)
                put("free_slots", free)
                // A compact stack holds slot, id and count; one with more (enchantments, a name, wear, a potion,
                // contents) is listed by its slot.
                put("special", JsonArray(storage.mapIndexedNotNull { slot, item -> item.compact(slot)?.takeIf { it.size > 3 } }))
                // The order is helmet, chestplate, leggings, boots; mapNotNull drops each piece
                // whose compact form is null.
                put("worn", JsonArray(listOf(inv.helmet, inv.chestplate, inv.leggings, inv.boots).mapNotNull { it.compact() }))
                inv.itemInOffHand.compact()?.let { put("offhand", it) }
            },
            c.lang.text("summary.inventory", "kinds" to kinds, "free" to free),
        )
    }

    private val inspect = GoalTool("inspect_item") { c, p, a ->
        val slot = a.int("slot")?.also {
            // Rejects a slot outside 0–40 before the inventory is read, with the layout spelled
            // out so the model can retry.
            if (it !in 0..40) throw ToolError("slot must be 0–40: 0–8 the hotbar, 9–35 the rest, 36–39 armour, 40 the offhand")
        }
        // Without a slot the main hand is used; air or a zero amount counts as empty, giving a
        // different error for each of the two cases.
        val item = (if (slot == null) p.inventory.itemInMainHand else p.inventory.getItem(slot))
            ?.takeUnless { it.type.isAir || it.amount <= 0 }
            ?: throw ToolError(if (slot == null) "the player holds nothing; give a slot" else "slot $slot is empty")
        ToolOutput(detail(item, p), c.lang.text("summary.item", "item" to item.type.key.key))
    }

    private val statistics = GoalTool("get_statistics") { c, p, a ->
        val name = a.string("statistic")?.lowercase()
        // Without a statistic name, every untyped statistic whose value is not zero is listed
        // under its key.
        val result = if (name == null) {
            // Every general statistic the player has counted.
            buildJsonObject {
                Statistic.entries.filter { it.type == Statistic.Type.UNTYPED }
                    .forEach { stat -> p.getStatistic(stat).takeIf { it != 0 }?.let { put(stat.key.key, it) } }
            }
        } else {
            // The name is matched against the enum constant, so "jump" finds JUMP; an unknown name
            // throws inside runCatching and becomes a ToolError.
            val stat = runCatching { Statistic.valueOf(name.uppercase()) }.getOrNull()
                ?: throw ToolError("no statistic called $name")
            // Typed statistics need a qualifier: ENTITY ones take the entity argument, and all
            // other typed ones take the item argument, resolved through InteractTools.material,
            // which may throw its own ToolError.
            val value = when (stat.type) {
                Statistic.Type.UNTYPED -> p.getStatistic(stat)
                Statistic.Type.ENTITY -> p.getStatistic(stat, Goals.entityType(a.string("entity")
                    ?: throw ToolError("$name needs entity, such as zombie"))
                    ?: throw ToolError("no mob called ${a.string("entity")}"))
                else -> p.getStatistic(stat, InteractTools.material(a.string("item") ?: throw ToolError("$name needs item")))
            }
            buildJsonObject { put(name, value) }
        }
        ToolOutput(
            buildJsonObject {
                put("statistics", result)
                // Tells the model how to read the raw numbers, since distances and times come back
                // in centimetres and ticks.
                put("units", "_one_cm in centimetres; play_one_minute, total_world_time, time_since_* and sneak_time in ticks (20 a second)")
            },
            c.lang.text("summary.statistics", "count" to result.size),
        )
    }

    private val surroundings = GoalTool("get_surroundings") { c, p, _ ->
        val at = p.location
        val blocks = HashMap<String, Int>()
        // Scans a cube BLOCKS blocks each way from the player's block, 13 by 13 by 13 or 2197
        // blocks, counting each non-air type.
        for (x in -BLOCKS..BLOCKS) for (y in -BLOCKS..BLOCKS) for (z in -BLOCKS..BLOCKS) {
            val type = p.world.getBlockAt(at.blockX + x, at.blockY + y, at.blockZ + z).type
            if (!type.isAir) blocks.merge(type.key.key, 1, Int::plus)
        }
        // Players are left to get_nearby_players, which knows who may be named.
        val near = p.getNearbyEntities(SIGHT.toDouble(), SIGHT.toDouble(), SIGHT.toDouble())
            .filter { it !is Player }.sortedBy { it.location.distanceSquared(at) }
        ToolOutput(
            buildJsonObject {
                // standing_on is the block one below the player's feet location.
                put("standing_on", at.clone().add(0.0, -1.0, 0.0).block.type.key.key)
                put("biome", at.block.biome.key.key)
                put("y", at.blockY)
                put("blocks", buildJsonObject {
                    // Most common kinds come first, and only the top MAX_KINDS are kept; the
                    // summary still counts every kind found.
                    blocks.entries.sortedByDescending { it.value }.take(MAX_KINDS).forEach { (id, n) -> put(id, n) }
                })
                put("entities", JsonArray(near.take(MAX_ENTITIES).map { describe(c, it, p) }))
                if (near.size > MAX_ENTITIES) put("more_entities", near.size - MAX_ENTITIES)
            },
            c.lang.text("summary.surroundings", "kinds" to blocks.size, "entities" to near.size),
        )
    }

    private val look = GoalTool("look_at") { c, p, _ ->
        val block = p.getTargetBlockExact(SIGHT)
        val eye = p.eyeLocation
        val ray = eye.direction.normalize()
        // reach is the distance to the centre of the targeted block, or the full SIGHT when no
        // block is hit, so a creature behind the block is not picked.
        val reach = block?.location?.add(0.5, 0.5, 0.5)?.distance(eye) ?: SIGHT.toDouble()
        // The nearest creature whose middle lies within a block of the line of sight, before the block.
        val entity = Vanish.visibleTo(p, p.getNearbyEntities(SIGHT.toDouble(), SIGHT.toDouble(), SIGHT.toDouble()))
            .mapNotNull { e ->
                val to = e.location.add(0.0, 0.9, 0.0).toVector().subtract(eye.toVector())
                // along is how far the creature's point, 0.9 above its feet, lies along the line
                // of sight; subtracting that projection leaves its sideways offset.
                val along = to.dot(ray)
                // A creature behind the eye, past reach, or more than a block off the line is
                // dropped; one 5 blocks ahead and 0.6 aside is kept with along 5, and the smallest
                // along wins.
                if (along <= 0 || along > reach || to.clone().subtract(ray.clone().multiply(along)).length() > 1.0) null
                else e to along
            }.minByOrNull { it.second }?.first
        if (block == null && entity == null) throw ToolError("the player looks at nothing within $SIGHT blocks")
        ToolOutput(
            buildJsonObject {
                // A creature in sight is reported instead of the block, since it was found before
                // the block.
                if (entity != null) put("entity", describe(c, entity, p))
                else if (block != null) put("block", buildJsonObject {
                    put("id", block.type.key.key)
                    put("x", block.x)
                    put("y", block.y)
                    put("z", block.z)
                    put("distance", Math.round(reach))
                })
            },
            c.lang.text("summary.look_at", "what" to (entity?.type?.key?.key ?: block!!.type.key.key)),
        )
    }

    /** Reads the places of the player's memories from the gateway, so it runs off the server thread. */
    private val locations = object : ClientTool<ToolContext> {
        override val name = "get_locations"
        // offMain keeps this tool off the server thread, so runBlocking may wait on the gateway
        // while the player's location is read through context.main.
        override val offMain = true

        override fun run(context: ToolContext, args: JsonObject): ToolOutput {
            val player = context.requirePlayer()
            val memories = context.features.memories ?: throw ToolError("this server keeps no memories")
            val kept = runBlocking { memories(player.uniqueId) }
            val at = context.main { player.location }
            val here = Dimensions.id(at.world)
            // A memory's own place, else the coordinates its text names.
            val places = kept.mapNotNull { memory ->
                val saved = memory.place
                // A memory with no saved place and no coordinates in its text is dropped from the
                // list.
                val spot = if (saved != null) QuickNote.Spot(saved.x, saved.y, saved.z, saved.dimension)
                else QuickNote.spot(memory.text) ?: return@mapNotNull null
                buildJsonObject {
                    put("memory", memory.label)
                    memory.category?.let { put("category", it) }
                    // Distance and direction only within the player's own dimension and world.
                    if ((spot.dimension ?: here) == here && (saved?.world ?: at.world.name) == at.world.name)
                        // A spot with no dimension is taken to be in the player's, and a spot read
                        // from text has no saved world, so only the dimension decides; elsewhere
                        // the raw coordinates are given.
                        place(spot.x, spot.y, spot.z, at)
                    else { put("x", spot.x); spot.y?.let { put("y", it) }; put("z", spot.z) }
                    spot.dimension?.let { put("dimension", it) }
                }
            }
            return ToolOutput(buildJsonObject { put("places", JsonArray(places)) },
                context.lang.text("summary.locations", "count" to places.size))
        }
    }

    private val players = GoalTool("get_nearby_players") { c, p, _ ->
        val at = p.location
        // Only players in the same world whom Locator.shows allows are listed, nearest first by
        // full 3D distance.
        val near = p.world.players.filter { it != p && Locator.shows(p, it) }.sortedBy { it.location.distanceSquared(at) }
        ToolOutput(
            buildJsonObject {
                put("players", buildJsonArray {
                    near.take(MAX_PLAYERS).forEach { other ->
                        val dx = other.location.x - at.x
                        val dz = other.location.z - at.z
                        add(buildJsonObject {
                            put("name", c.nameOf(other.uniqueId, other.name))
                            // The distance reported is horizontal only: dx 3 and dz 4 give 5,
                            // whatever the height difference.
                            put("distance", Math.round(hypot(dx, dz)))
                            put("direction", Facts.direction(dx, dz))
                        })
                    }
                })
                if (near.size > MAX_PLAYERS) put("more", near.size - MAX_PLAYERS)
            },
            c.lang.text("summary.players", "count" to near.size),
        )
    }

    private val death = GoalTool("get_death_info") { c, p, _ ->
        val death = c.features.deaths.last(p.uniqueId) ?: throw ToolError("the player hasn't died since the server started")
        ToolOutput(
            buildJsonObject {
                // A death in the player's current world is given relative to them; in another
                // world only its coordinates are given.
                if (death.world == p.world.name) place(death.x, death.y, death.z, p.location)
                else { put("x", death.x); put("y", death.y); put("z", death.z) }
                put("dimension", death.dimension)
                death.cause?.let { put("cause", it) }
                death.message?.let { put("message", it) }
                put("level", death.level)
                put("drops", buildJsonObject { death.drops.forEach { (id, n) -> put(id, n) } })
                // Elapsed whole minutes, rounded down: 150,000 ms ago reads as 2.
                put("minutes_ago", (System.currentTimeMillis() - death.at) / 60_000)
            },
            c.lang.text("summary.death", "x" to death.x, "y" to death.y, "z" to death.z,
                "dimension" to c.lang.text("dimensions.${death.dimension}")),
        )
    }

    /** A creature or thing as the model reads it: its kind, a player's name as [viewer] may see it, and where. */
    private fun describe(c: ToolContext, entity: Entity, viewer: Player) = buildJsonObject {
        put("type", entity.type.key.key)
        // A player's name goes through c.nameOf rather than the raw account name.
        if (entity is Player) put("name", c.nameOf(entity.uniqueId, entity.name))
        (entity as? Item)?.itemStack?.let { put("item", it.type.key.key); put("count", it.amount) }
        (entity as? LivingEntity)?.let { put("health", Facts.round1(it.health)) }
        val at = entity.location
        // Positions are given relative to viewer, the player asking, not to the entity described.
        place(at.blockX, at.blockY, at.blockZ, viewer.location)
    }

    /**
     * Every tool defined above, in the order they are handed out.
     */
    val all: List<ClientTool<ToolContext>> =
        listOf(status, inventory, inspect, statistics, surroundings, look, locations, players, death)
}
