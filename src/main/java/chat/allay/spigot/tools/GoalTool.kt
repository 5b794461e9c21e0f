package chat.allay.spigot.tools

import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolOutput
import kotlinx.serialization.json.JsonObject

import org.bukkit.entity.Player

/** A named tool that runs its body for the player who called it. */
internal class GoalTool(
    override val name: String,
    private val body: (ToolContext, Player, JsonObject) -> ToolOutput,
) : ClientTool<ToolContext> {
    /**
     * The calling player is resolved before the body runs, so every body gets a Player.
     */
    override fun run(context: ToolContext, args: JsonObject) =
        body(context, context.requirePlayer(), args)
}
