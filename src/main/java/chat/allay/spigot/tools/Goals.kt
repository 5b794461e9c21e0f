/*
 * Keeps each player's goals in memory, shows each goal as a boss bar, and moves progress forward
 * from a once-a-second poll and from pickup, death and advancement events. A book is built from
 * PlayerData on first access, or replaced when a PlayerState loads. Any goal whose progress
 * changes goes to update, which either redraws its bar or, once the goal is done, completes it.
 * Bars sit in a shared map keyed "uuid:goalId". start begins the poll, stop cancels it and drops
 * every bar, and save writes the book back to PlayerData.
 */
package chat.allay.spigot.tools

import chat.allay.core.Lang
import chat.allay.core.Legacy
import chat.allay.core.Locales
import chat.allay.core.PlayerData
import chat.allay.core.PlayerState
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Goal
import chat.allay.core.tools.GoalBook
import chat.allay.spigot.of
import chat.allay.spigot.send

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.hypot

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.Statistic
import org.bukkit.boss.BarColor
import org.bukkit.boss.BarStyle
import org.bukkit.boss.BossBar
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerAdvancementDoneEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

/** Players' goals: boss bars, a periodic poll and events (pickup, death, advancement). */
class Goals(
    private val plugin: Plugin,
    private val locales: Locales,
    private val data: PlayerData,
    private val max: () -> Int,
) : Listener {

    /**
     * One GoalBook per player. poll, save and the events only read this map, so a player without a
     * book is skipped there.
     */
    private val books = ConcurrentHashMap<UUID, GoalBook>()
    /**
     * Each key comes from key(), so the "uuid:" prefix finds all of one player's bars.
     */
    private val bars = ConcurrentHashMap<String, BossBar>()
    private var ticker: BukkitTask? = null

    /**
     * Later calls return the cached book, so stored goals are read again only through loaded.
     */
    fun of(uuid: UUID): GoalBook =
        books.computeIfAbsent(uuid) { GoalBook(data.of(uuid).goals ?: emptyList(), max) }

    /**
     * Returns 0 without building a book.
     */
    fun count(uuid: UUID): Int = books[uuid]?.all()?.size ?: 0

    /** The live state, without building a GoalBook. */
    fun snapshot(uuid: UUID): List<Goal> = books[uuid]?.all() ?: data.of(uuid).goals ?: emptyList()

    /** After a PlayerState loads: replaces the player's GoalBook and removes their old bars. */
    fun loaded(uuid: UUID, state: PlayerState) {
        // Runs at the next tick on the server thread, where the book, the bars and the player are
        // changed.
        plugin.server.scheduler.runTask(plugin, Runnable {
            books[uuid] = GoalBook(state.goals ?: emptyList(), max)
            // The old bars are dropped first. Otherwise computeIfAbsent in show would reuse bars
            // built from the old goals.
            bars.keys.filter { it.startsWith("$uuid:") }.forEach { bars.remove(it)?.removeAll() }
            plugin.server.getPlayer(uuid)?.let(::show)
        })
    }

    fun start() {
        // A delay and period of 20 ticks means the poll runs about once a second at the normal
        // tick rate.
        ticker = plugin.server.scheduler.runTaskTimer(plugin, Runnable {
            for (player in plugin.server.onlinePlayers) poll(player)
        }, 20L, 20L)
        // Bars are created for players who are already online when start runs.
        plugin.server.onlinePlayers.forEach(::show)
    }

    fun stop() {
        ticker?.cancel()
        bars.values.forEach { it.removeAll() }
        bars.clear()
    }

    /** The server sets `baseline` and `createdAt` from the player's current state. */
    fun add(player: Player, spec: Goal): Goal {
        val book = of(player.uniqueId)
        // The baseline is measured before the goal exists. For reach, it is the current distance,
        // or -1 when the player is in another dimension.
        val baseline = baseline(player, spec)
        // reach: the target is the starting distance (at least 1)
        val target = if (spec.kind == "reach") maxOf(1L, baseline) else spec.target
        // book.add supplies the new id to the lambda.
        val goal = book.add { spec.copy(id = it, target = target, baseline = baseline, createdAt = System.currentTimeMillis()) }
        save(player.uniqueId)
        // The poll runs before show, so a goal that is already met completes and never gets a bar.
        poll(player)
        show(player)

        // If the poll met and removed the goal at once, it is returned as completed.
        return book.all().firstOrNull { it.id == goal.id } ?: goal.copy(progress = goal.target)
    }

    fun remove(player: Player, id: String?): Int {
        val book = of(player.uniqueId)
        // A null id clears every goal and reports all of their ids.
        val removed = if (id == null) {
            book.all().map { it.id }.also { book.clear() }
        } else listOfNotNull(book.remove(id)?.id)
        removed.forEach { bars.remove(key(player.uniqueId, it))?.removeAll() }
        // Saves only when at least one goal was removed.
        if (removed.isNotEmpty()) save(player.uniqueId)
        return removed.size
    }

    /** The bar's text: the distance left for reach, progress/target for counted goals. */
    fun label(goal: Goal, lang: Lang): String = when (goal.kind) {
        "dimension", "advancement", "biome" -> goal.title
        "reach" -> if (goal.baseline == -1L) goal.title
            else lang.text("goals.bar_distance",
                "title" to goal.title, "blocks" to maxOf(0L, goal.target - goal.progress))
        else -> lang.text("goals.bar_count",
            "title" to goal.title, "progress" to goal.progress / goal.scale, "target" to goal.target / goal.scale)
    }

    // ---- baseline ----

    private fun baseline(player: Player, goal: Goal): Long = when (goal.kind) {
        "reach" -> distance(player, goal)?.toLong() ?: -1 // -1 = recorded at the first poll in the goal's dimension
        "stat" -> statistic(player, goal)
        else -> 0
    }

    private fun statistic(player: Player, goal: Goal): Long {
        val statistic = try {
            // A null or unknown statistic name throws, and the goal then counts 0.
            Statistic.valueOf(goal.statistic!!.uppercase())
        } catch (e: Throwable) {
            return 0
        }
        return try {
            // ENTITY statistics need goal.entity. Every other typed statistic is looked up by
            // goal.material.
            when (statistic.type) {
                Statistic.Type.UNTYPED -> player.getStatistic(statistic)
                Statistic.Type.ENTITY -> player.getStatistic(statistic, entityType(goal.entity)!!)
                else -> player.getStatistic(statistic, Material.matchMaterial(goal.material!!)!!)
            }.toLong()
        } catch (e: Throwable) {
            // A missing or unknown entity or material also yields 0. With a baseline of 0, such a
            // goal stays at 0.
            0
        }
    }

    /** The entity type from the registry by name (with or without the `minecraft:` prefix). */
    companion object {
        fun entityType(name: String?): EntityType? {
            // Both "Zombie" and "minecraft:zombie" become the key minecraft:zombie. A null name
            // returns null.
            return Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(name?.lowercase()?.removePrefix("minecraft:") ?: return null))
        }
    }

    /** null = another dimension, so progress doesn't move. */
    private fun distance(player: Player, goal: Goal): Double? {
        // A goal with no dimension is measured in any world.
        if (goal.dimension != null && Dimensions.id(player.world) != Dimensions.normalize(goal.dimension)) return null
        // Only horizontal distance counts. For example, a player 3 blocks away on x and 4 on z is
        // 5 away, whatever the height.
        return hypot(player.location.x - goal.x!!, player.location.z - goal.z!!)
    }

    // ---- poll ----

    private fun poll(player: Player) {
        // Players without a loaded book are not polled, and no book is created here.
        val book = books[player.uniqueId] ?: return
        for (goal in book.all()) {
            val value = when (goal.kind) {
                "advancement" -> {
                    // An unparsable or unknown advancement key counts as not done.
                    val advancement = goal.advancement?.let(NamespacedKey::fromString)?.let(Bukkit::getAdvancement)
                    if (advancement != null && player.getAdvancementProgress(advancement).isDone) 1L else 0L
                }
                "level" -> player.level.toLong()
                "dimension" -> if (Dimensions.id(player.world) == Dimensions.normalize(goal.dimension)) 1L else 0L
                "biome" -> if (player.location.block.biome.key.key == goal.biome) 1L else 0L
                "stat" -> statistic(player, goal) - goal.baseline
                "reach" -> {
                    val dist = distance(player, goal)
                    // In another dimension, the progress stays as it is.
                    if (dist == null) goal.progress
                    else {
                        // A baseline of -1 (starting distance not yet known) is recorded at the first measurement.
                        val live = if (goal.baseline == -1L) book.rebase(goal.id, dist.toLong()) ?: continue else goal
                        // Inside the radius (default 10), progress jumps to the target. Otherwise
                        // it is the distance gained, capped below the target. For example, with a
                        // baseline of 120: at 75 blocks the progress is 45; at 130 blocks it is 0;
                        // at 11 blocks it is 109.
                        if (dist <= (live.radius ?: 10)) live.target
                        else (live.baseline - dist.toLong()).coerceIn(0, live.target - 1)
                    }
                }
                else -> continue  // pickup/death live in the events
            }
            // A non-null result from progress is passed to update, which redraws the bar or
            // completes the goal.
            book.progress(goal.id, value)?.let { update(player, it) }
        }
    }

    // ---- events ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onPickup(event: EntityPickupItemEvent) {
        val player = event.entity as? Player ?: return
        val stack = event.item.itemStack
        // remaining is what stays on the ground. A stack of 64 with 10 remaining counts as 54
        // taken.
        val taken = stack.amount - event.remaining
        // The player's own dropped items don't count.
        if (taken <= 0 || event.item.thrower == player.uniqueId) return
        val book = books[player.uniqueId] ?: return
        // Items are matched by their key without the namespace, such as "diamond".
        val touched = book.pickedUp(stack.type.key.key, taken)
        if (touched.isEmpty()) return
        // The save happens before update, which may complete a goal and save again.
        save(player.uniqueId)
        touched.forEach { update(player, it) }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onDeath(event: PlayerDeathEvent) {
        val book = books[event.entity.uniqueId] ?: return
        // Drops are summed per item key. Two stacks of 32 cobblestone give cobblestone=64.
        val drops = event.drops.groupBy { it.type.key.key }.mapValues { (_, v) -> v.sumOf { it.amount } }
        book.died(drops)
    }

    /**
     * Polling right away lets advancement goals finish without waiting for the next tick of the
     * ticker.
     */
    @EventHandler
    fun onAdvancement(event: PlayerAdvancementDoneEvent) = poll(event.player)

    private fun update(player: Player, goal: Goal) {
        if (goal.done) return complete(player, goal)
        val bar = bars[key(player.uniqueId, goal.id)]
        // When no bar exists yet, show creates the missing bars for all of the player's goals.
        if (bar == null) { show(player); return }
        bar.setTitle(Legacy.color(label(goal, locales.of(player))))
        bar.progress = goal.fraction
    }

    private fun complete(player: Player, goal: Goal) {
        of(player.uniqueId).remove(goal.id)
        save(player.uniqueId)
        bars.remove(key(player.uniqueId, goal.id))?.removeAll()
        player.playSound(player.location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1f)
        val lang = locales.of(player)
        lang.send(player, "goals.done", "title" to goal.title)
    }

    private fun show(player: Player) {
        for (goal in (books[player.uniqueId] ?: of(player.uniqueId)).all()) {
            // A bar's color, style and first title are fixed when it is created. Later titles come
            // from update.
            val bar = bars.computeIfAbsent(key(player.uniqueId, goal.id)) { _ ->
                val color = try {
                    // An unknown color name falls back to GREEN, and an unknown style to SOLID.
                    BarColor.valueOf(goal.color.uppercase())
                } catch (e: Throwable) {
                    BarColor.GREEN
                }
                val style = try {
                    BarStyle.valueOf(goal.style.uppercase())
                } catch (e: Throwable) {
                    BarStyle.SOLID
                }
                Bukkit.createBossBar(Legacy.color(label(goal, locales.of(player))), color, style)
            }
            bar.progress = goal.fraction
            // The player is added only when not already a viewer.
            if (player !in bar.players) bar.addPlayer(player)
        }
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) = show(event.player)

    private fun key(uuid: UUID, id: String) = "$uuid:$id"

    /**
     * Drops the book and the bars without saving, unlike onQuit.
     */
    fun forget(uuid: UUID) {
        books.remove(uuid)
        bars.keys.filter { it.startsWith("$uuid:") }.forEach { bars.remove(it)?.removeAll() }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val uuid = event.player.uniqueId
        // The save must come before books.remove, because save reads the book from the map.
        save(uuid)
        bars.keys.filter { it.startsWith("$uuid:") }.forEach { bars.remove(it)?.removeAll() }
        books.remove(uuid)
    }

    fun save(uuid: UUID) {
        val book = books[uuid] ?: return
        // An empty book is stored as null.
        data.update(uuid) { it.copy(goals = book.all().ifEmpty { null }) }
    }
}
