package chat.allay.core.tools

/**
 * A tool call refused: the [message] goes back to the model, which reads it to try another way.
 */
class ToolError(message: String) : RuntimeException(message)
