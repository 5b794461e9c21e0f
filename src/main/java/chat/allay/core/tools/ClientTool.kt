package chat.allay.core.tools

import kotlinx.serialization.json.JsonObject

/**
 * A tool the gateway calls and the plugin runs in the world, with the context [C] of one call.
 */
interface ClientTool<in C> {
    /** The tool's name on the wire. */
    val name: String

    /** Runs the call with its JSON [args]; throws [ToolError] to refuse it. */
    fun run(context: C, args: JsonObject): ToolOutput

    /** Whether [run] may be called off the server thread; otherwise it runs on the main thread. */
    val offMain: Boolean get() = false

    /** Whether only operators may use it. */
    val operator: Boolean get() = false
}
