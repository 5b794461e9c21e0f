package chat.allay.spigot.tools

import chat.allay.core.tools.Button
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Facts
import chat.allay.core.tools.ReminderBook
import chat.allay.core.tools.TimeZones
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.TrailNotes
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import chat.allay.spigot.Vanish
import chat.allay.spigot.audience
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.inventory.ItemStack
import org.bukkit.scheduler.BukkitTask

/**
 * The tools behind the features the guide lists: the way to a place, marks on blocks, pings, reminders, books,
 * the time zone, redstone and a sorted inventory.
 */
internal object FeatureTools {
    /** The most blocks marked at once, and how far from the player they may be. */
    private const val MAX_MARKS = 64
    private const val MARK_RANGE = 128.0

    /** How far redstone is looked for around the player, in blocks each way, and how many are listed. */
    private const val REDSTONE_RADIUS = 8
    private const val MAX_REDSTONE = 64

    /** The longest wait of a ping or a reminder: a day. */
    private const val MAX_SECONDS = 86_400L

    /** Blocks that make, carry or take a redstone signal; buttons and pressure plates by their id's end. */
    private val REDSTONE = setOf(
        "redstone_wire", "redstone_torch", "redstone_wall_torch", "redstone_block", "redstone_lamp", "lever", "repeater",
        "comparator", "observer", "piston", "sticky_piston", "dispenser", "dropper", "hopper", "crafter",
        "daylight_detector", "target", "note_block", "tripwire_hook", "tripwire", "sculk_sensor",
        "calibrated_sculk_sensor", "lightning_rod", "trapped_chest", "tnt", "powered_rail", "activator_rail",
        "detector_rail",
    )

    /** The parts of the day a ping can wait for; keys under `phases.*`. */
    private val PHASES = listOf("sunrise", "morning", "noon", "afternoon", "sunset", "night", "midnight")

    /** Each player's pending ping; a new one replaces it. */
    private val pings = ConcurrentHashMap<UUID, BukkitTask>()

    /** The way to a place, as the point button shows it; without y the spot is lifted onto the ground near it. */
    private val point = GoalTool("point_to") { c, p, a ->
        val x = a.int("x")
        val z = a.int("z")
        if (x == null || z == null) throw ToolError("give x and z, and y if known")
        a.string("dimension")?.let {
            if (Dimensions.parse(it) != Dimensions.id(p.world)) throw ToolError("that place is in another dimension than the player")
        }
        val style = Trails.Style.parse(a.string("style"))
        val y = a.int("y") ?: p.location.blockY
        val target = Location(p.world, x + 0.5, y.toDouble(), z + 0.5)
        val config = c.features.config()
        val lang = c.lang
        val audience = p.audience
        val dimension = Dimensions.id(p.world)
        Trails.show(c.plugin, p, target, config.tools.wayClock(), style, Trails.bar(config, p, lang), a.string("label"),
            surface = a.int("y") == null,
            ended = { TrailNotes.ended(lang, audience, it, c.features.clicks(), x, y, z, dimension) },
            arrived = { TrailNotes.arrived(lang, audience, it) })
        val dx = target.x - p.location.x
        val dz = target.z - p.location.z
        ToolOutput(
            buildJsonObject {
                Facts.place(this, x, a.int("y"), z, p.location.x, p.location.z)
                put("seconds", config.tools.waySeconds)
            },
            lang.text("summary.distance", "blocks" to hypot(dx, dz).roundToLong(),
                "direction" to lang.text("directions.${Facts.direction(dx, dz)}")),
        )
    }

    /** Outlines blocks for the player, each with its label, colour and item, for `tools.marks_seconds`. */
    private val marks = GoalTool("show_marks") { c, p, a ->
        val blocks = (a["blocks"] as? JsonArray)?.map { it as? JsonObject ?: throw ToolError("each block is {x, y, z}") }
        if (blocks.isNullOrEmpty()) throw ToolError("give blocks to mark, each {x, y, z, label?, color?, item?}")
        if (blocks.size > MAX_MARKS) throw ToolError("mark at most $MAX_MARKS blocks at once")
        val marks = blocks.map { b ->
            val x = b.int("x")
            val y = b.int("y")
            val z = b.int("z")
            if (x == null || y == null || z == null) throw ToolError("each block needs x, y and z")
            val block = p.world.getBlockAt(x, y, z)
            if (block.location.distance(p.location) > MARK_RANGE) throw ToolError("mark only blocks within ${MARK_RANGE.toInt()} blocks of the player")
            val hue = b.string("color")?.let { name ->
                Marks.Hue.entries.firstOrNull { it.name.equals(name, true) } ?: throw ToolError("color must be green, red or purple")
            } ?: Marks.Hue.GREEN
            Marks.Mark(block, b.string("item")?.let { ItemStack(InteractTools.material(it)) }, b.string("label")?.take(64), hue)
        }
        val seconds = c.features.config().tools.marksSeconds
        Marks.show(c.plugin, p, marks, seconds)
        ToolOutput(buildJsonObject {
            put("marked", marks.size)
            put("seconds", seconds)
        }, c.lang.text("summary.marks", "count" to marks.size))
    }

    /**
     * Rings for the player with a line after [seconds], then once the day reaches a phase or a player is online,
     * if asked; a player who leaves first misses it.
     */
    private val ping = GoalTool("ping_me") { c, p, a ->
        val text = a.string("text")?.take(200) ?: throw ToolError("give the line to ping the player with")
        val seconds = a.int("seconds")?.toLong()?.also { if (it !in 1..MAX_SECONDS) throw ToolError("seconds must be 1–$MAX_SECONDS") } ?: 0L
        val phase = a.string("phase")?.lowercase()?.also { if (it !in PHASES) throw ToolError("phase must be one of ${PHASES.joinToString()}") }
        val name = a.string("player")
        if (seconds == 0L && phase == null && name == null) throw ToolError("give seconds, a phase of the day, or a player to wait for")
        val met = {
            (phase == null || Facts.dayPhase(p.world.time) == phase) &&
                (name == null || c.playerNamed(name)?.takeIf { Vanish.visible(p, it) } != null)
        }
        val audience = p.audience
        lateinit var task: BukkitTask
        // After the delay, the condition is looked at once a second.
        task = c.plugin.server.scheduler.runTaskTimer(c.plugin, Runnable {
            if (p.isOnline && !met()) return@Runnable
            pings.remove(p.uniqueId, task)
            task.cancel()
            if (p.isOnline) c.features.reminders.ring(audience, "reminders.ping", text)
        }, seconds * 20, 20L)
        val replaced = pings.put(p.uniqueId, task)?.also { it.cancel() } != null
        ToolOutput(buildJsonObject {
            put("after_seconds", seconds)
            phase?.let { put("phase", it) }
            name?.let { put("player", it) }
            put("replaced_earlier_ping", replaced)
        }, c.lang.text("summary.ping", "text" to text))
    }

    /** The player's reminders: add one in so many seconds, list them, or cancel one by its id. */
    private val reminders = GoalTool("reminders") { c, p, a ->
        val all = c.features.reminders
        val zone = ZoneId.of(c.features.zones.of(p.uniqueId))
        when (a.string("action")?.lowercase() ?: "list") {
            "add" -> {
                val text = a.string("text")?.take(200) ?: throw ToolError("give the reminder's text")
                val seconds = a.int("seconds")?.toLong()?.takeIf { it in 1..MAX_SECONDS }
                    ?: throw ToolError("seconds must be 1–$MAX_SECONDS")
                val reminder = all.add(p.uniqueId, text, seconds)
                ToolOutput(reminder(reminder, zone), c.lang.text("summary.reminder_set", "time" to clock(reminder.dueAt, zone)))
            }
            "list" -> {
                val list = all.of(p.uniqueId).list()
                ToolOutput(buildJsonObject {
                    put("reminders", buildJsonArray { list.forEach { add(reminder(it, zone)) } })
                    put("max", c.features.config().tools.maxReminders)
                }, c.lang.text("summary.reminders", "count" to list.size))
            }
            "cancel" -> {
                val id = a.string("id") ?: throw ToolError("give the id of the reminder to cancel")
                if (all.of(p.uniqueId).cancel(id) == 0) throw ToolError("no pending reminder $id")
                ToolOutput(buildJsonObject { put("cancelled", id) }, c.lang.text("summary.reminder_cancelled"))
            }
            else -> throw ToolError("action must be add, list or cancel")
        }
    }

    /** Writes a book for the player, offered under the answer to read or take. */
    private val book = GoalTool("write_book") { c, p, a ->
        val title = a.string("title") ?: throw ToolError("give the book a title")
        val text = a.string("text") ?: throw ToolError("give the book's text")
        val book = c.features.books.add(p.uniqueId, title, text)
        c.buttons += Button.ReadBook(c.lang.text("buttons.read_book"), book.id)
        c.buttons += Button.TakeBook(c.lang.text("buttons.take_book"), book.id)
        ToolOutput(buildJsonObject {
            put("book", book.id)
            put("pages", book.pages.size)
            put("note", "buttons to read and to take the book come under the answer")
        }, c.lang.text("summary.book", "title" to title, "pages" to book.pages.size))
    }

    /** Sets the player's time zone by its id, or hands it back to their country with auto. */
    private val timezone = GoalTool("set_timezone") { c, p, a ->
        val zones = c.features.zones
        val asked = a.string("zone") ?: throw ToolError("give a zone such as Europe/Berlin or UTC+2, or auto")
        if (asked.equals("auto", true)) zones.forget(p.uniqueId)
        else zones.set(p.uniqueId, TimeZones.parse(asked)?.id ?: throw ToolError("no time zone $asked; give one such as Europe/Berlin"))
        val id = zones.of(p.uniqueId)
        val label = TimeZones.label(id, Locale.forLanguageTag(c.lang.code.replace('_', '-')))
        ToolOutput(buildJsonObject {
            put("zone", id)
            put("chosen", zones.chosen(p.uniqueId) != null)
            put("offset", label.offset)
            put("time", label.time)
        }, c.lang.text("summary.timezone", "zone" to id, "time" to label.time))
    }

    /** The redstone blocks around the player, nearest first, with the one in front of them, and their power and state. */
    private val redstone = GoalTool("inspect_redstone") { c, p, _ ->
        val at = p.location
        val found = ArrayList<Block>()
        for (dx in -REDSTONE_RADIUS..REDSTONE_RADIUS) for (dy in -REDSTONE_RADIUS..REDSTONE_RADIUS) for (dz in -REDSTONE_RADIUS..REDSTONE_RADIUS) {
            val block = p.world.getBlockAt(at.blockX + dx, at.blockY + dy, at.blockZ + dz)
            if (redstone(block)) found += block
        }
        found.sortBy { it.location.add(0.5, 0.5, 0.5).distanceSquared(at) }
        ToolOutput(buildJsonObject {
            p.getTargetBlockExact(REDSTONE_RADIUS)?.takeIf(::redstone)?.let { put("in_front", describe(it)) }
            put("blocks", buildJsonArray { found.take(MAX_REDSTONE).forEach { add(describe(it)) } })
            if (found.size > MAX_REDSTONE) put("more", found.size - MAX_REDSTONE)
        }, c.lang.text("summary.redstone", "count" to found.size))
    }

    /** Merges and sorts the inventory above the hotbar; the hotbar, armour and offhand stay as they are. */
    private val sort = GoalTool("sort_inventory") { c, p, _ ->
        val inventory = p.inventory
        val slots = 9..35
        val items = slots.mapNotNull { inventory.getItem(it)?.takeUnless { item -> item.type.isAir } }
        val stacks = ArrayList<ItemStack>()
        for (item in items) {
            var left = item.amount
            for (stack in stacks) {
                if (left == 0) break
                if (!stack.isSimilar(item)) continue
                val moved = minOf(stack.maxStackSize - stack.amount, left).coerceAtLeast(0)
                stack.amount += moved
                left -= moved
            }
            if (left > 0) stacks += item.clone().also { it.amount = left }
        }
        // By id, fuller stacks first; stacks of one id keep their order.
        stacks.sortWith(compareBy<ItemStack> { it.type.key.key }.thenByDescending { it.amount })
        slots.forEachIndexed { i, slot -> inventory.setItem(slot, stacks.getOrNull(i)) }
        ToolOutput(buildJsonObject {
            put("stacks_before", items.size)
            put("stacks_after", stacks.size)
        }, c.lang.text("summary.sorted", "count" to stacks.size))
    }

    private fun redstone(block: Block): Boolean =
        block.type.key.key.let { it in REDSTONE || it.endsWith("_button") || it.endsWith("_pressure_plate") }

    private fun describe(block: Block) = buildJsonObject {
        put("block", block.type.key.key)
        put("x", block.x)
        put("y", block.y)
        put("z", block.z)
        put("power", block.blockPower)
        // The properties the game shows, such as facing=north,powered=true.
        block.blockData.asString.substringAfter('[', "").removeSuffix("]").takeIf { it.isNotEmpty() }?.let { put("state", it) }
    }

    private fun reminder(reminder: ReminderBook.Reminder, zone: ZoneId) = buildJsonObject {
        put("id", reminder.id)
        put("text", reminder.text)
        put("at", clock(reminder.dueAt, zone))
        put("in_seconds", ((reminder.dueAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0))
    }

    /** The time of day at [millis] in [zone]. */
    private fun clock(millis: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(millis).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))

    val all = listOf(point, marks, ping, reminders, book, timezone, redstone, sort)
}
