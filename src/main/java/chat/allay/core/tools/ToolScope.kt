package chat.allay.core.tools

import chat.allay.core.Audience
import chat.allay.core.ChatMode
import chat.allay.core.Config
import chat.allay.core.Lang
import chat.allay.core.Platform
import chat.allay.core.PlayerAudience
import chat.allay.core.PlayerSettings
import chat.allay.core.tasks.Agents
import chat.allay.core.tasks.Task
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * The core side of one tool call: who asked, in which language, and the services the core tools use.
 */
interface ToolScope {
    /** Who the call is for. */
    val asker: Audience

    /** The services behind the tools. */
    val services: Services

    /** The asker's language. */
    val lang: Lang

    /** The agent's task, when an agent makes the call. */
    val task: Task?

    /** The chat messages this run has sent so far. */
    val sent: AtomicInteger

    /** The asker as a player; a [ToolError] when the asker is not one. */
    fun requireAsker(): PlayerAudience

    /** The name under which the asker may see [player], whose real name is [name]. */
    fun nameOf(player: UUID, name: String): String

    /** What the core tools read besides the call itself. */
    interface Services {
        /** The config in force. */
        val config: () -> Config
        val platform: Platform
        val settings: PlayerSettings
        val zones: TimeZones
        /** Chat mode, and the agent's mouth in chat. */
        val chat: ChatMode
        /** The automation agents; null where there are none. */
        val agents: Agents?
    }
}
