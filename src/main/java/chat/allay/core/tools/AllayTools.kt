/*
 * Builds two client tools, both returning JSON plus a localized summary line, and exposes them
 * through all. The guide tool assembles a read-only report: commands and chat prefixes the asker
 * has permission for, their stored settings, features whose tools the config enables, and the
 * config limits. The settings tool validates its arguments and the asker's permission, writes chat
 * mode and/or hints through services.chat, and reports the resulting state.
 */
package chat.allay.core.tools

import chat.allay.core.tasks.Kind
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The platform-independent client tools: the guide and the settings switch.
 */
object AllayTools {

    /** Feature names listed by the guide, keyed to the tool whose toggle enables each. */
    private val FEATURES: Map<String, String> = mapOf(
        "goals" to "goals",
        "reminders" to "reminders",
        "books" to "write_book",
        "buttons" to "add_buttons",
        "compass" to "point_to",
        "marks" to "show_marks",
        "redstone" to "inspect_redstone",
        "sorting" to "sort_inventory",
        "ping" to "ping_me",
        "timezone" to "set_timezone",
        "chat_history" to "chat_history",
        "send_message" to "send_message",
    )

    /**
     * The server's command catalog and feature flags, filtered by the asker's
     * permissions and the config toggles. Anyone may ask.
     */
    private val guide = object : ClientTool<ToolScope> {
        override val name = "get_allay_guide"

        override fun run(context: ToolScope, args: JsonObject): ToolOutput {
            val asker = context.asker
            val services = context.services
            val config = services.config()
            // Guide receives the asker's permission check as a predicate, so only commands the
            // asker can run are listed, and the summary count matches them.
            val commands = Guide.commands(asker::can)
            val json = buildJsonObject {
                put("plugin_version", services.platform.version)
                put("commands", buildJsonArray {
                    for ((usageLine, does) in commands) add(buildJsonObject {
                        put("usage", usageLine)
                        put("does", does)
                    })
                })
                val prefixes = Guide.prefixes(asker::can)
                // The chat_mode block is emitted only when at least one prefix is permitted.
                if (prefixes.isNotEmpty()) putJsonObject("chat_mode") {
                    putJsonObject("prefixes") { for ((prefix, does) in prefixes) put(prefix, does) }
                    put("note", "spaces after a prefix don't matter; commands starting with / work as usual")
                }
                // Askers without a uuid get no settings block and, below, no automation features.
                asker.uuid?.let { id ->
                    val choices = services.settings.of(id)
                    putJsonObject("settings") {
                        put("chat_mode", choices.chat_mode)
                        put("hints", choices.hints)
                        put("timezone", services.zones.of(id))
                    }
                }
                put("features", buildJsonArray {
                    // Values in FEATURES are tool names, so for example "compass" is listed only
                    // when the point_to tool is enabled.
                    FEATURES.filterValues(config.tools::enabled).keys.forEach { add(it) }
                    // "windows" is listed unconditionally.
                    add("windows")
                    // Needs both operator status and at least one enabled entry of OPERATOR_TOOLS.
                    if (asker.operator && OPERATOR_TOOLS.any(config.tools::enabled)) add("operator_tools")
                    // Agent kinds the asker may start; only for players.
                    for (agents in services.agents.takeIf { asker.uuid != null }?.let { listOf(it) }.orEmpty()) {
                        // A null from allowed means the kind is permitted; each permitted kind is
                        // added as automation_ plus its wire name, but only while start_task is
                        // enabled.
                        Kind.entries.forEach { kind ->
                            if (agents.allowed(asker, kind) == null && config.tools.enabled("start_task")) {
                                add("automation_${kind.wire}")
                            }
                        }
                    }
                })
                putJsonObject("limits") {
                    put("reminders", config.tools.maxReminders)
                    put("goals", config.tools.maxGoals)
                    put("askall_cooldown_seconds", config.askall.cooldownSeconds)
                    put("automation_agents_at_once", config.automation.maxTasks)
                    put("automation_radius", config.automation.radius)
                }
            }
            // The summary's count is the number of permitted commands, not of features.
            return ToolOutput(json, context.lang.text("summary.guide", "count" to commands.size))
        }
    }

    /**
     * Sets the asker's chat mode and hints preferences.
     */
    private val settings = object : ClientTool<ToolScope> {
        override val name = "allay_settings"

        override fun run(context: ToolScope, args: JsonObject): ToolOutput {
            val asker = context.requireAsker()
            val mode = args.bool("chat_mode")
            val hints = args.bool("hints")
            // Either argument alone is enough; passing both applies both.
            if (mode == null && hints == null) throw ToolError("pass chat_mode or hints")
            // Runs after argument validation, so a call with no arguments reports the missing
            // arguments before any permission failure.
            if (!asker.can("allay.chat")) throw ToolError("chat mode is not allowed for this player on this server")
            // Starts from stored settings; each call below returns the updated settings, so when
            // both are given the hints call, which runs last, supplies the reported state.
            var result = context.services.settings.of(asker.uuid)
            mode?.let { result = context.services.chat.set(asker, it, tell = false) }
            hints?.let { result = context.services.chat.hints(asker, it, tell = false) }
            val json = buildJsonObject {
                put("chat_mode", result.chat_mode)
                put("hints", result.hints)
            }
            val lang = context.lang
            // Maps each boolean to its localized on or off word for the summary.
            val word = { on: Boolean -> lang.text(if (on) "summary.switched_on" else "summary.switched_off") }
            return ToolOutput(
                json,
                lang.text("summary.settings", "chat" to word(result.chat_mode), "hints" to word(result.hints)),
            )
        }
    }

    val all: List<ClientTool<ToolScope>> = listOf(guide, settings)
}
