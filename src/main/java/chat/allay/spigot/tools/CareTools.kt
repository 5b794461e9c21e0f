/*
 * Builds four player tools that report on gear wear, experience, food and anvil work. Each tool is
 * a lambda that takes the tool context, the player and the JSON arguments, and returns a
 * ToolOutput holding JSON data and a localized summary. The anvil tool first picks a target slot:
 * through idealTarget when enchantments are named, otherwise through Anvils.target. It then plans
 * books for the wanted enchantments itself, or hands off to fromInventory, choose or a not-found
 * answer. Tools are registered only through the `all` list.
 */
package chat.allay.spigot.tools

import chat.allay.core.tools.AnvilTargets
import chat.allay.core.tools.AnvilTargets.Option
import chat.allay.core.tools.AnvilTargets.Pick
import chat.allay.core.tools.Catalog
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Facts
import chat.allay.core.tools.Items
import chat.allay.core.tools.Mechanics
import chat.allay.core.tools.Mechanics.Book
import chat.allay.core.tools.Names
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.bukkit.Material
import org.bukkit.Registry
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.meta.Damageable
import org.bukkit.inventory.meta.Repairable

/** Tools about the player's gear, experience, food and anvil work. */
object CareTools {
  /**
   * Says where an item sits; slot is set only for storage items, so worn and offhand entries leave
   * "slot" out of their JSON.
   */
  private class Spot(val from: String, val slot: Int? = null)

  /** Item id endings that mark an item as armour. */
  private val armorSuffixes = listOf("_helmet", "_chestplate", "_leggings", "_boots")

  private val durability = tool("get_item_durability") { c, p, _ ->
    val inv = p.inventory
    /**
     * Bukkit's storage contents are the main and hotbar slots without armour or offhand, so the
     * held item is listed once, under "inventory" with its slot index.
     */
    val gear = listOf(
      Spot("head") to inv.helmet,
      Spot("chest") to inv.chestplate,
      Spot("legs") to inv.leggings,
      Spot("feet") to inv.boots,
      Spot("offhand") to inv.itemInOffHand,
    ) + inv.storageContents.mapIndexed { slot, item -> Spot("inventory", slot) to item }

    /**
     * Counted inside the mapping lambda, so it must be read only after items is built.
     */
    var almostBroken = 0
    val items = gear.mapNotNull { (spot, item) ->
      if (item == null || item.type.isAir) return@mapNotNull null
      val max = item.type.maxDurability.toInt()
      // Items with no maximum durability cannot wear out and are left out entirely.
      if (max <= 0) return@mapNotNull null
      // An item without Damageable meta counts as undamaged.
      val damage = (item.itemMeta as? Damageable)?.damage ?: 0
      // Clamped so a damage value above the maximum reports zero remaining rather than a negative
      // number.
      val remaining = (max - damage).coerceAtLeast(0)
      val unbreaking = item.getEnchantmentLevel(Enchantment.UNBREAKING)
      // Armour is recognized only by id ending, and expectedUses is told which case applies.
      val armor = armorSuffixes.any { item.type.key.key.endsWith(it) }
      val percent = Mechanics.durabilityPercent(remaining, max)
      // Uses the same under-10 test as the almost_broken flag below, so the summary count matches
      // the flagged entries.
      if (percent < 10) almostBroken++
      buildJsonObject {
        put("from", spot.from)
        spot.slot?.let { put("slot", it) }
        put("id", item.type.key.key)
        put("damage", damage)
        put("max_damage", max)
        put("percent_left", percent)
        if (unbreaking > 0) {
          put("unbreaking", unbreaking)
          put("expected_uses", Mechanics.expectedUses(remaining, unbreaking, armor))
        }
        if (item.getEnchantmentLevel(Enchantment.MENDING) > 0) put("mending", true)
        if (percent < 10) put("almost_broken", true)
      }
    }

    /**
     * The summary count is the number of damageable items found, not the number of slots scanned.
     */
    ToolOutput(
      buildJsonObject { put("items", buildJsonArray { items.forEach { add(it) } }) },
      if (almostBroken > 0) c.lang.text("summary.wear_low", "low" to almostBroken, "count" to items.size)
      else c.lang.text("summary.wear_fine", "count" to items.size),
    )
  }

  private val xp = tool("get_xp_info") { c, p, a ->
    val target = a.int("target_level")?.also {
      // A target outside 0–100 rejects the whole call rather than being clamped.
      if (it !in 0..100) throw ToolError("target_level must be 0–100")
    }
    val level = p.level
    val toNext = Mechanics.pointsToNext(level)
    val total = Mechanics.points(level, p.exp)
    ToolOutput(
      buildJsonObject {
        put("level", level)
        // Bukkit gives exp as the fraction of progress through the current level.
        put("progress", Facts.round1(p.exp.toDouble()))
        put("total_points", total)
        // Points still missing within the current level:
        put("points_to_next_level", toNext - (total - Mechanics.pointsAt(level)))
        target?.let {
          put("target_level", it)
          // A target at or below the current level gives 0 instead of a negative amount.
          put("points_to_target", (Mechanics.pointsAt(it) - total).coerceAtLeast(0))
        }
      },
      c.lang.text("summary.xp", "level" to level, "points" to total),
    )
  }

  private val food = tool("get_food_options") { c, p, _ ->
    val carried = LinkedHashMap<String, Int>()
    // Items carrying their own food values override the table.
    val exact = LinkedHashMap<String, Pair<Int, Double>>()
    val contents = p.inventory.contents
    contents.filterNotNull().filterNot { it.type.isAir }.forEach { item ->
      val id = item.type.key.key
      val meta = item.itemMeta
      if (meta != null && meta.hasFood()) exact[id] = meta.food.nutrition to meta.food.saturation.toDouble()
      // Stacks of one id are summed; once any stack of an id has its own food values, later stacks
      // of that id count even if they lack them, and the last such stack's values win.
      if (id in Mechanics.FOODS || id in exact) carried.merge(id, item.amount) { a, b -> a + b }
    }
    val foods = carried.map { (id, count) ->
      val known = Mechanics.FOODS[id]
      val own = exact[id]
      // Reached with own null only when the id got in through FOODS, so known is set there.
      val nutrition = own?.first ?: known!!.nutrition
      val saturation = own?.second ?: known!!.saturation
      buildJsonObject {
        put("id", id)
        put("count", count)
        put("nutrition", nutrition)
        put("saturation", saturation)
        known?.note?.let { put("note", it) }
      }
    }.sortedByDescending { (it["saturation"] as JsonPrimitive).content.toDouble() }

    // Food kept in shulker boxes and bundles is listed apart:
    val inside = Items.inside(contents.data()).filterKeys { it in Mechanics.FOODS }
    ToolOutput(
      buildJsonObject {
        put("food", p.foodLevel)
        put("saturation", Facts.round1(p.saturation.toDouble()))
        // 20 is the full food bar.
        put("food_missing", 20 - p.foodLevel)
        put("foods", buildJsonArray { foods.forEach { add(it) } })
        if (inside.isNotEmpty()) put("inside_boxes_and_bundles", buildJsonObject {
          inside.forEach { (id, n) -> put(id, n) }
        })
      },
      if (foods.isEmpty()) c.lang.text("summary.food_none")
      else c.lang.text("summary.food", "kinds" to foods.size),
    )
  }

  private val anvil = tool("get_anvil_plan") { c, p, a ->
    val given = (a["slots"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
    val wanted = a["enchantments"] as? JsonObject
    // A present but empty object, or one with more than 10 entries, is refused.
    if (wanted != null && (wanted.isEmpty() || wanted.size > 10))
      throw ToolError("give 1–10 enchantments")
    // Resolves a spoken item name to item ids through a catalog search limited to 20 item entries;
    // the catalog is built again on each call.
    val named = { n: String ->
      Catalogs.build(c).search(n, c.nameLocale, 20, setOf(Catalog.Kind.ITEM)).map { it.entry.id }.toSet()
    }

    val pick = if (wanted != null) idealTarget(p, a.string("item"), a.int("slot"), wanted, named)
    else Anvils.target(p, a.string("item"), a.int("slot"), given, named)
    when (pick) {
      is Pick.One -> {
        val target = pick.slot
        // Without named enchantments, the plan is built from books and items the player already
        // carries.
        if (wanted == null) return@tool fromInventory(c, p, given, target)
        val item = p.inventory.getItem(target)?.takeUnless { it.type.isAir }
          ?: throw ToolError("${AnvilTargets.label(target, p.inventory.heldItemSlot)} is empty")
        val capped = LinkedHashMap<String, Int>()
        // Each key is an enchantment name as the caller wrote it.
        val books = wanted.keys.map { name ->
          val id = Names.enchantment(name).ifEmpty { null }
          val enchantment = id?.let(Anvils::enchantment)
            ?: throw ToolError("no enchantment called $name")
          if (!enchantment.canEnchantItem(item))
            throw ToolError(
              "$id doesn't go on ${item.type.key.key}; it may be meant for another item: pass item or slot for that one",
            )
          // A missing level means the enchantment's maximum; for example, asking 7 where the
          // maximum is 5 gives 5 and records 5 under capped_to, and asking 0 gives 1.
          val asked = wanted.int(name) ?: enchantment.maxLevel
          val level = asked.coerceIn(1, enchantment.maxLevel)
          if (level != asked) capped[id] = level
          enchantment to level
        }
        // Conflicts are checked against the other wanted enchantments and those already on the
        // item; the `it != e` test stops an enchantment from conflicting with itself, for example
        // Sharpness with Smite fails.
        val all = books.map { it.first } + item.enchantments.keys
        books.forEach { (e, _) ->
          all.find { it != e && it.conflictsWith(e) }?.let {
            throw ToolError("${Anvils.id(e)} conflicts with ${Anvils.id(it)}")
          }
        }
        // The item's prior repair cost is the starting penalty for the plan.
        val penalty = (item.itemMeta as? Repairable)?.repairCost ?: 0
        // Step pieces come back as indexes: 0 is the item and n is books[n - 1], the order
        // anvilNames decodes.
        val plan = Mechanics.anvilPlan(
          penalty,
          books.map { (e, l) -> Book(Anvils.id(e), l, Mechanics.bookWeight(Anvils.id(e))) },
        )
        ToolOutput(
          buildJsonObject {
            put("item", item.type.key.key)
            put("target", AnvilTargets.label(target, p.inventory.heldItemSlot))
            put("slot", target)
            put("item_repair_cost", penalty)
            put("steps", buildJsonArray {
              plan.steps.forEach { step ->
                add(buildJsonObject {
                  put("left", anvilNames(books, step.left))
                  put("right", anvilNames(books, step.right))
                  put("levels", step.cost)
                })
              }
            })
            put("total_levels", plan.total)
            put("too_expensive", plan.tooExpensive)
            if (capped.isNotEmpty()) put("capped_to", buildJsonObject {
              capped.forEach { (id, l) -> put(id, l) }
            })
          },
          if (plan.tooExpensive) c.lang.text("summary.anvil_too_expensive")
          else c.lang.text("summary.anvil", "levels" to plan.total, "steps" to plan.steps.size),
        )
      }

      is Pick.Choose -> choose(c, p, pick)
      // The reason text depends on whether the caller named enchantments.
      Pick.None -> ToolOutput(
        buildJsonObject {
          put("found", false)
          put(
            "reason",
            if (wanted == null)
              "nothing the player has gains on an anvil: no enchanted book fits any of their items, and no two enchanted items of a kind"
            else "no item the player has takes all of these enchantments",
          )
        },
        c.lang.text("summary.anvil_nothing"),
        true,
      )
    }
  }

  /**
   * Turns step piece indexes into labels: 0 becomes "item", any other n becomes the id and level
   * of books[n - 1].
   */
  private fun anvilNames(books: List<Pair<Enchantment, Int>>, pieces: List<Int>) = buildJsonArray {
    pieces.forEach { add(JsonPrimitive(if (it == 0) "item" else "${Anvils.id(books[it - 1].first)} ${books[it - 1].second}")) }
  }

  /**
   * Picks the item the wanted enchantments should go on: the held item if it can take
   * enchantments, otherwise every inventory item that takes all of them.
   */
  private fun idealTarget(
    player: Player,
    wanted: String?,
    slot: Int?,
    enchantments: JsonObject,
    named: (String) -> Set<String>,
  ): Pick {
    // An explicit slot, or an item name other than "hand", goes straight to the general lookup
    // with no source slots.
    if (slot != null || wanted != null && Names.normalize(wanted) != "hand")
      return Anvils.target(player, wanted, slot, emptyList(), named)
    val hand = player.inventory.heldItemSlot
    val held = player.inventory.getItem(hand)
    // The held item is the target unless the hand is empty, holds a book, or holds what no
    // enchantment goes on.
    if (held != null && !held.type.isAir && held.type != Material.ENCHANTED_BOOK && held.type != Material.BOOK &&
      Registry.ENCHANTMENT.any { it.canEnchantItem(held) })
      return Pick.One(hand)

    // Otherwise any inventory item that takes every wanted enchantment is a candidate:
    val want = enchantments.keys.mapNotNull { Anvils.enchantment(Names.enchantment(it)) }
    // If any name fails to resolve, the error names the first such key in the caller's order.
    if (want.size < enchantments.size)
      throw ToolError("no enchantment called ${enchantments.keys.first { Anvils.enchantment(Names.enchantment(it)) == null }}")
    val options = AnvilTargets.ALL.mapNotNull { at ->
      val item = player.inventory.getItem(at) ?: return@mapNotNull null
      // Books are never targets, since they are what gets applied.
      if (item.type.isAir || item.type == Material.ENCHANTED_BOOK || item.type == Material.BOOK) return@mapNotNull null
      if (!want.all { it.canEnchantItem(item) }) return@mapNotNull null
      // Gain is the sum of the requested levels as written, uncapped, with a missing level counted
      // as 1.
      Option(at, item.type.key.key, enchantments.keys.sumOf { enchantments.int(it) ?: 1 })
    }
    // When every candidate is of one kind, one of them stands for all:
    val kinds = options.distinctBy { it.id }
    // For example, two diamond swords alone collapse to the first sword found, while a sword and a
    // bow stay as two options to choose from.
    return AnvilTargets.pick(if (kinds.size == 1) kinds else options, hand)
  }

  /** Lists the items that could be meant, so the player can choose one. */
  private fun choose(context: ToolContext, player: Player, pick: Pick.Choose): ToolOutput {
    // The hand slot lets labels name the held item as such.
    val hand = player.inventory.heldItemSlot
    return ToolOutput(
      buildJsonObject {
        put("found", false)
        put(
          "reason",
          "several items could be meant: ask the player which, with a button each, then call again with its slot",
        )
        // Each option carries its slot so the caller can call again with it.
        put("choose", buildJsonArray {
          pick.options.forEach { option ->
            add(buildJsonObject {
              put("slot", option.slot)
              put("where", AnvilTargets.label(option.slot, hand))
              put("item", option.id)
              put("gain", option.gain)
            })
          }
        })
      },
      context.lang.text("summary.anvil_choose", "count" to pick.options.size),
    )
  }

  /**
   * Builds the answer when no enchantments are named, using Anvils.plan over the player's own
   * books and same-kind items.
   */
  private fun fromInventory(context: ToolContext, player: Player, given: List<Int>?, target: Int): ToolOutput {
    // A null plan means nothing carried improves the target.
    val planned = Anvils.plan(player, given, target)
      ?: return ToolOutput(
        buildJsonObject {
          put("found", false)
          put(
            "reason",
            "nothing in the inventory adds to that item: no enchanted book or second enchanted item of its kind that improves it",
          )
        },
        context.lang.text("summary.anvil_nothing"),
        true,
      )
    // The plan's piece indexes refer into this list.
    val sources = planned.sources
    val plan = planned.plan
    val hand = planned.hand
    return ToolOutput(
      buildJsonObject {
        put("found", true)
        put("item", planned.target.item.type.key.key)
        put("target", Anvils.label(planned.target, hand))
        put("slot", target)
        put("pieces", buildJsonArray {
          // Only the pieces the plan uses are listed, in the plan's order.
          plan.used.forEach { i ->
            val source = sources[i]
            add(buildJsonObject {
              put("piece", Anvils.label(source, hand))
              put("slot", source.slot)
              // Books are labelled "book"; other pieces show their item id.
              put("kind", if (source.piece.book) "book" else source.item.type.key.key)
              put("enchantments", enchantments(source.piece))
              put("repair_cost", source.piece.repairCost)
            })
          }
        })
        put("steps", buildJsonArray {
          plan.steps.forEach { step ->
            add(buildJsonObject {
              put("left", names(sources, hand, step.left))
              put("right", names(sources, hand, step.right))
              put("levels", step.cost)
              // Each step reports the enchantments that merge produces.
              put("gives", enchantments(step.result))
            })
          }
        })
        put("result", enchantments(plan.result))
        put("total_levels", plan.total)
        put("too_expensive", plan.tooExpensive)
        // Sources the plan leaves out are reported by label so the player knows they were seen.
        val unused = sources.indices.filter { it !in plan.used }
        if (unused.isNotEmpty()) put("unused", names(sources, hand, unused))
        // Reported only when some sources were not considered.
        if (planned.skipped > 0) put("not_considered", planned.skipped)
        // Listed only when some given slots could not be used.
        if (planned.unfit.isNotEmpty()) put("unfit_slots", buildJsonArray { planned.unfit.forEach { add(JsonPrimitive(it)) } })
      },
      if (plan.tooExpensive) context.lang.text("summary.anvil_too_expensive")
      else context.lang.text("summary.anvil", "levels" to plan.total, "steps" to plan.steps.size),
    )
  }

  /**
   * Labels each source index, with the hand slot marking the held item.
   */
  private fun names(sources: List<Anvils.Source>, hand: Int, pieces: List<Int>) = buildJsonArray {
    pieces.forEach { add(JsonPrimitive(Anvils.label(sources[it], hand))) }
  }

  /**
   * Copies a piece's enchantment ids and levels into a JSON object in the piece's order.
   */
  private fun enchantments(piece: Mechanics.AnvilPiece) = buildJsonObject {
    piece.enchantments.forEach { (id, level) -> put(id, level) }
  }

  /**
   * These four tools, in this order, are the only ones exposed.
   */
  val all: List<ClientTool<ToolContext>> = listOf(durability, xp, food, anvil)

  /**
   * Wraps a tool name and its body as a GoalTool.
   */
  private fun tool(
    name: String,
    body: (ToolContext, Player, JsonObject) -> ToolOutput,
  ) = GoalTool(name, body)
}
