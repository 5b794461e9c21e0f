/*
 * Builds the one client tool this object exposes, pick_blocks, from a small adapter that fetches
 * the player before running the body. The body first checks through automation.require that the
 * task may use the picked kind. It then either answers at once with the looked-at block's
 * coordinates and type, or starts the picking flow and returns a note to wait.
 */
package chat.allay.spigot.automation

import chat.allay.core.tasks.Kind
import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolError
import chat.allay.core.tools.ToolOutput
import chat.allay.core.tools.bool
import chat.allay.core.tools.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import chat.allay.spigot.tools.ToolContext
import org.bukkit.entity.Player

/**
 * The tool that lets the player pick blocks for the agent. With `looking` it resolves
 * the block the player looks at right now; otherwise it starts a pick through [Picking]
 * and the agent wakes with what the player picked.
 */
object PickTools {

    /**
     * Every tool built here goes through requirePlayer before its body runs, so a body can rely on
     * having a player.
     */
    internal fun tool(toolName: String, body: (ToolContext, Player, JsonObject) -> ToolOutput) =
        object : ClientTool<ToolContext> {
            override val name = toolName

            override fun run(context: ToolContext, args: JsonObject): ToolOutput =
                body(context, context.requirePlayer(), args)
        }

    private val pick = tool("pick_blocks") { context, player, args ->
        val task = context.requireTask()
        val automation = context.features.automation
        val kind = Picking.Kind.parse(args.string("kind"))
        automation.require(
            player,
            task,
            when (kind) {
                Picking.Kind.CHESTS -> Kind.CHESTS
                Picking.Kind.FURNACES -> Kind.FURNACES
                Picking.Kind.BREWING_STANDS -> Kind.BREWING
            },
        )
        if (args.bool("looking") == true) {
            // The error names the kind by its wire name less a trailing s, so chests reads as
            // chest.
            val target = player.getTargetBlockExact(6)?.takeIf { kind.accepts(it.type) }
                ?: throw ToolError("the player doesn't look at ${kind.wire.removeSuffix("s")} within 6 blocks")
            // A chest is one storage across its halves; everything else is the block itself.
            val block = if (kind == Picking.Kind.CHESTS) Blocks.root(target) else target
            val settings = automation.settings()
            // Chests are checked only with unsuitable. Furnaces and brewing stands are also held
            // to the configured radius and line-of-sight settings.
            val refusal =
                if (kind == Picking.Kind.CHESTS) {
                    Blocks.unsuitable(player, block)
                } else {
                    Blocks.unusable(player, block, settings.radius, settings.lineOfSight)
                }
            if (refusal != null) {
                throw ToolError("the ${block.type.key.key} at ${block.x} ${block.y} ${block.z} can't be used: ${refusal.model}")
            }
            return@tool ToolOutput(
                buildJsonObject {
                    put("x", block.x)
                    put("y", block.y)
                    put("z", block.z)
                    put("type", block.type.key.key)
                },
                context.lang.text("summary.picked", "count" to 1),
            )
        }
        // A single pick is started and the agent is marked asked. The returned picking flag and
        // note tell it to wait for the player's choice.
        automation.picking.start(player, task, kind, many = false)
        automation.agent(task).asked = true
        ToolOutput(
            buildJsonObject {
                put("picking", true)
                put("note", "wait now; you wake with what the player picked")
            },
            context.lang.text("summary.picking"),
        )
    }

    val all: List<ClientTool<ToolContext>> = listOf(pick)
}
