package chat.allay.core.tools

import kotlinx.serialization.json.JsonElement

/**
 * What a call produced: its result, a plain summary to show a player, and
 * whether the call was [refused].
 */
class ToolOutput(val result: JsonElement, val summary: String, val refused: Boolean = false)
