package chat.allay.spigot.tools

import chat.allay.core.tools.ClientTool
import chat.allay.core.tools.ToolOutput
import kotlinx.serialization.json.JsonObject

import org.bukkit.entity.Player

/** A tool whose body runs against the player the context requires. */
internal class CareTool(
  override val name: String,
  private val body: (ToolContext, Player, JsonObject) -> ToolOutput,
) : ClientTool<ToolContext> {
  /**
   * The player comes from context.requirePlayer() before the body runs, so every body receives
   * one.
   */
  override fun run(context: ToolContext, args: JsonObject) = body(context, context.requirePlayer(), args)
}
