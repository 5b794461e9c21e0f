/*
 * Exposes a single client tool, "goals", which reads an action argument and then sets, lists or
 * cancels the calling player's goals through the goal store in context.features.goals. Each result
 * pairs JSON for the model with a summary localized through context.lang. Setting a goal checks
 * the arguments, builds a blank Goal and copies in only the fields its kind needs, then stores it
 * and reports the goal that the store returns. Bad input throws ToolError with a message that
 * names the argument the model should supply.
 */
package chat.allay.spigot.tools

import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.Dimensions
import chat.allay.core.tools.Goal
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.core.tools.int
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Statistic
import org.bukkit.boss.BarColor
import org.bukkit.boss.BarStyle
import org.bukkit.entity.Player

/**
 * The goals tool: sets, lists and cancels the calling player's goals, each
 * shown as a boss bar that fills as the player makes progress.
 *
 * The model supplies the [Goal.title], which is what the bar says, in the
 * player's language.
 */
object GoalTools {
    /**
     * Wraps the lambda in a GoalTool, which looks up the player with requirePlayer before the body
     * runs.
     */
    private fun tool(
        name: String,
        body: (ToolContext, Player, JsonObject) -> ToolOutput,
    ) = GoalTool(name, body)

    /**
     * The action is lowercased, and a missing action falls back to list.
     */
    private val goals = tool("goals") { context, player, args ->
        when (val action = args.string("action")?.lowercase() ?: "list") {
            "set" -> set(context, player, args)

            "list" -> {
                val mine = context.features.goals.of(player.uniqueId).all()
                // Each goal goes through describe, so progress and target appear in display units,
                // not stored units.
                ToolOutput(buildJsonObject { put("goals", buildJsonArray { mine.forEach { add(it.describe()) } }) },
                    if (mine.isEmpty()) context.lang.text("summary.goals_none")
                    else context.lang.text("summary.goals", "count" to mine.size))
            }

            "cancel" -> {
                // Only a literal true selects all. Then a null id goes to remove, which stands for
                // every goal of this player.
                val all = args.bool("all") == true
                val id = if (all) null else args.string("id") ?: throw ToolError("id is required to cancel a goal, or all: true")
                val removed = context.features.goals.remove(player, id)
                // With all set, removing nothing is not an error, so cancelling an empty list
                // reports a count of 0.
                if (removed == 0 && !all) throw ToolError("there is no goal with this id")
                ToolOutput(buildJsonObject { put("cancelled", removed) },
                    context.lang.text("summary.goals_cancelled", "count" to removed))
            }

            else -> throw ToolError("action must be set, list, or cancel, not $action")
        }
    }

    val all: List<ClientTool<ToolContext>> = listOf(
        goals,
    )

    private fun set(context: ToolContext, player: Player, args: JsonObject): ToolOutput {
        // Every kind in Goal.KINDS that is not named in the when below lands in its else branch,
        // which requires a dimension.
        val kind = args.string("kind")?.lowercase() ?: throw ToolError("kind is required: ${Goal.KINDS.joinToString()}")
        if (kind !in Goal.KINDS) throw ToolError("unknown kind $kind; use ${Goal.KINDS.joinToString()}")
        // The title is cut to 40 characters because it is the text shown on the bar.
        val title = args.string("title")?.take(40) ?: throw ToolError("title is required: what the bar says, in the player's language")
        val color = args.string("color")?.lowercase() ?: "green"
        // The color is matched against the BarColor names without regard to case and kept in
        // lowercase. It defaults to green.
        if (BarColor.entries.none { it.name.equals(color, true) })
            throw ToolError("color must be one of ${BarColor.entries.joinToString { it.name.lowercase() }}")
        val style = args.string("style")?.lowercase() ?: "solid"
        if (BarStyle.entries.none { it.name.equals(style, true) })
            throw ToolError("style must be one of ${BarStyle.entries.joinToString { it.name.lowercase() }}")

        // Each kind fills in the variant fields it needs and nothing else.
        val amount = args.int("target")
        // Only the kinds that call target() require it, so a reach goal never fails for a missing
        // target.
        fun target(): Long {
            val value = amount ?: throw ToolError("target is required for $kind")
            if (value !in 1..1_000_000) throw ToolError("target must be 1–1000000")
            return value.toLong()
        }
        // This blank template has target 1 and an empty id. Each branch copies it with its own
        // fields, and add returns the goal as saved.
        var goal = Goal("", kind, title, 1, color, style, null, null, null, null, null, null, null, null, null, 0, 1, 0, 0)
        goal = when (kind) {
            "level" -> goal.copy(
                target = target().takeIf { it <= 1000 }
                    ?: throw ToolError("level must be 1–1000"))
            "pickup" -> goal.copy(material = InteractTools.material(args.string("item")
                ?: throw ToolError("pickup needs item")).key.key, target = target())
            "stat" -> {
                val name = args.string("statistic")?.lowercase()
                    ?: throw ToolError("statistic is required, such as mine_block, kill_entity, craft_item, fish_caught, walk_one_cm")
                // runCatching turns an unknown enum name into null, which becomes the error.
                val stat = runCatching { Statistic.valueOf(name.uppercase()) }.getOrNull()
                    ?: throw ToolError("no statistic called $name")
                var material: String? = null
                var entity: String? = null
                // The statistic's type decides whether the item, block or entity argument is
                // required. Untyped statistics need none of them.
                when (stat.type) {
                    Statistic.Type.UNTYPED -> Unit
                    Statistic.Type.ITEM -> material = InteractTools.material(args.string("item")
                        ?: throw ToolError("$name needs item")).key.key
                    Statistic.Type.BLOCK -> {
                        val mat = InteractTools.material(args.string("item")
                            ?: throw ToolError("$name needs item: which block"))
                        if (!mat.isBlock) throw ToolError("${mat.key.key} is not a block")
                        material = mat.key.key
                    }
                    // A null from entityType raises an error that names the raw entity argument.
                    Statistic.Type.ENTITY -> entity = Goals.entityType(args.string("entity")
                        ?: throw ToolError("$name needs entity, such as zombie"))
                        ?.key?.key ?: throw ToolError("no mob called ${args.string("entity")}")
                }
                // Distances are stored in centimeters but spoken in blocks.
                val scale = if (name.endsWith("_one_cm")) 100 else 1
                // For example, walk_one_cm with target 5 is stored as target 500 with scale 100,
                // and describe shows 5 again.
                goal.copy(statistic = name, material = material, entity = entity,
                    target = target() * scale, scale = scale)
            }
            "reach" -> {
                // The radius defaults to 10 and is clamped to 2–200, so 500 becomes 200. The
                // dimension defaults to the player's current world.
                val x = args.int("x") ?: throw ToolError("reach needs x and z")
                goal.copy(x = x, z = args.int("z") ?: throw ToolError("reach needs x and z"),
                    radius = (args.int("radius") ?: 10).coerceIn(2, 200),
                    dimension = args.string("dimension")?.let(Dimensions::parse) ?: Dimensions.id(player.world))
            }
            "biome" -> {
                // A leading minecraft: prefix is removed, so minecraft:cherry_grove and
                // cherry_grove are stored the same way.
                val biome = (args.string("biome")
                    ?: throw ToolError("biome is required, such as cherry_grove")).lowercase().removePrefix("minecraft:")
                if (Registry.BIOME.get(NamespacedKey.minecraft(biome)) == null) throw ToolError("no biome called $biome")
                goal.copy(biome = biome)
            }
            "advancement" -> {
                val id = (args.string("advancement")
                    ?: throw ToolError("advancement is required, such as story/mine_diamond")).lowercase()
                // An id without a namespace gets minecraft, so story/mine_diamond becomes
                // minecraft:story/mine_diamond. The full key is stored.
                val advancement = NamespacedKey.fromString(if (':' in id) id else "minecraft:$id")
                    ?.let(Bukkit::getAdvancement) ?: throw ToolError("no advancement called $id")
                goal.copy(advancement = advancement.key.toString())
            }
            else -> goal.copy(dimension = Dimensions.parse(args.string("dimension")
                ?: throw ToolError("dimension is required: the_nether or the_end")))
        }
        // The summary divides by scale, so it shows the same numbers as describe.
        val saved = context.features.goals.add(player, goal)
        return ToolOutput(saved.describe(), context.lang.text("summary.goal_set",
            "title" to saved.title, "progress" to saved.progress / saved.scale, "target" to saved.target / saved.scale))
    }

    /**
     * The division is integer division, so 250 cm with scale 100 shows progress 2.
     */
    private fun Goal.describe() = buildJsonObject {
        put("id", id)
        put("kind", kind)
        put("title", title)
        put("progress", progress / scale)
        put("target", target / scale)
        if (kind == "reach") {
            put("x", x)
            put("z", z)
            put("radius", radius)
            put("dimension", dimension)
            // A baseline of -1 means progress counts only from arrival in the dimension.
            if (baseline == -1L) put("counts_from_arrival_in", dimension)
        }
        // done is written only when it is true. Unfinished goals leave the key out.
        if (done) put("done", true)
    }
}
