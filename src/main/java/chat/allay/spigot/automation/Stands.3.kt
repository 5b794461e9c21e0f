package chat.allay.spigot.automation

import chat.allay.core.tasks.Task
import chat.allay.core.tools.Brewing
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.BrewingStand
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.PotionMeta

/**
 * Brewing stand automation: reads bottles in stands, and saves and restores brewing jobs.
 */
object Stands {
    private class Work(
        val potion: Int,
        val step: Int,
        val bottles: Int,
        val standing: Boolean = false,
        val extra: Int = 0,
    )
    private fun stand(block: Block) = block.state as? BrewingStand

    /** What kind of bottle an item is. null for an empty slot, a non-potion, a bottle with custom effects, or one without a base type. */
    fun bottle(item: ItemStack?): Brewing.Bottle? {
        if (item == null || item.type.isAir) return null
        val meta = item.itemMeta as? PotionMeta ?: return null
        if (meta.hasCustomEffects()) return null
        val from = item.type.key.key
        val potion = meta.basePotionType?.key?.key ?: return null
        return Brewing.Bottle(from, potion)
    }

    /**
     * The block's state must be a BrewingStand, or `!!` throws. Slots 0 to 2 hold the bottles.
     */
    private fun bottles(block: Block) = (0..2).map { stand(block)!!.inventory.getItem(it) }

    /** Matches items of the given type that [Sources] counts as plain. */
    private fun plain(type: Material) = { item: ItemStack -> item.type == type && Sources.plain(item) }

    /** A bottle of the given kind: right drink, nothing else on it. */
    private fun potion(kind: Brewing.Bottle) = { item: ItemStack ->
        bottle(item) == kind && fresh(item)
    }

    /** A bottle that is similar to a new one of the same item and base potion type. */
    private fun fresh(item: ItemStack): Boolean {
        val type = (item.itemMeta as? PotionMeta)?.basePotionType ?: return false
        val stack = ItemStack(item.type).apply {
            itemMeta = (itemMeta as PotionMeta).apply { basePotionType = type }
        }
        // Only a bottle with nothing but its base type matches; a name, lore or custom effect
        // fails. `isSimilar` ignores stack size.
        return item.isSimilar(stack)
    }

    private fun key(kind: Brewing.Bottle) =
        if (kind == Brewing.WATER) "water_bottle" else "${kind.item}:${kind.potion}"

    private fun work(kind: Work) = buildJsonObject {
        put("potion", kind.potion)
        put("step", kind.step)
        put("bottles", kind.bottles)
        put("standing", kind.standing)
        put("extra", kind.extra)
    }

    /**
     * Missing fields fall back to 0 or false.
     */
    private fun work(it: JsonObject) = Work(
        potion = it.int("potion") ?: 0,
        step = it.int("step") ?: 0,
        bottles = it.int("bottles") ?: 0,
        standing = it.bool("standing") == true,
        extra = it.int("extra") ?: 0,
    )

    /**
     * Splits at the first colon, so "potion:swiftness" gives item "potion" and potion "swiftness".
     * With no colon, both fields get the whole text.
     */
    private fun bottleOf(text: String) = Brewing.Bottle(text.substringBefore(':'), text.substringAfter(':'))

    /** Rebuilds a brewing job from its saved form and registers it. null when any part is missing or no longer valid. */
    fun restore(task: Task, player: Player, saved: JsonObject): Jobs.Lasting? {
        // A `return null` inside these lambdas leaves `restore` itself, so one step missing
        // "from", "reagent" or "to" drops the whole job. Entries that are not objects are skipped
        // instead.
        val chains = (saved["chains"] as? JsonArray ?: emptyList<JsonElement>()).map { chain ->
            (chain as? JsonArray ?: emptyList())
                .mapNotNull { it as? JsonObject }
                .map {
                    Brewing.Brew(
                        bottleOf(it.string("from") ?: return null),
                        it.string("reagent") ?: return null,
                        bottleOf(it.string("to") ?: return null)
                    )
                }
        }
        // A job with no chains, or with a chain that has no steps, cannot be restored.
        if (chains.isEmpty() || chains.any { it.isEmpty() }) return null
        // A load with a bad location, a block that is no longer a brewing stand, or missing work
        // aborts the whole restore.
        val loads = (saved["loads"] as? JsonArray ?: emptyList<JsonElement>())
            .mapNotNull { it as? JsonObject }
            .map { value ->
                val block = Blocks.at(value.string("at") ?: return null) ?: return null
                if (block.type != Material.BREWING_STAND) return null
                val work = work(value["work"] as? JsonObject ?: return null)
                // `potion` indexes `chains`, so an index saved against a longer chain list is
                // rejected here.
                if (work.potion !in chains.indices) return null
                val rest = (value["rest"] as? JsonArray ?: emptyList<JsonElement>())
                    .mapNotNull { it as? JsonObject }
                    .map { work(it) }
                Load(block, work, ArrayDeque(rest)).apply {
                    // A step saved on the load wins over the one in its work; rounds default to 1.
                    step = value.int("step") ?: work.step
                    rounds = value.int("rounds") ?: 1
                }
            }
        if (loads.isEmpty()) return null
        val chests = (saved["chests"] as? JsonArray ?: emptyList<JsonElement>()).mapNotNull { (it as? JsonPrimitive)?.content }
        val sources = Sources.at(player, chests, saved.bool("ender") == true)
        val to = saved.string("to")?.let { Jobs.decodeSaved(it) }
        return Job(task, player, chains, loads, sources, to).also {
            it.delivered = saved.int("delivered") ?: 0
            (saved["made"] as? JsonObject)?.forEach { key, value ->
                val qty = (value as? JsonPrimitive)?.content?.toIntOrNull()
                // Counts that are not whole numbers are skipped.
                if (qty != null) it.made[key] = qty
            }
            Jobs.add(it)
        }
    }

}
