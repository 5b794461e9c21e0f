package chat.allay.core

import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.logging.Logger

/**
 * The server as the core sees it.
 */
interface Platform {
    /** Where main-thread and delayed work runs. */
    val scheduler: Scheduler

    val log: Logger

    /** The players online. */
    val players: Collection<PlayerAudience>

    /** Whether [viewer] may see [target] (vanished players are hidden). */
    fun visible(viewer: Audience, target: PlayerAudience): Boolean

    /** The player online with this id. */
    fun player(uuid: UUID): PlayerAudience?

    /** The player online with exactly this name. */
    fun player(name: String): PlayerAudience?

    /** [sender], a player or the console, as the asker of a request answered in [language]. */
    fun asker(sender: Audience, language: String?): Asker

    /** Whether the plugin is still enabled. */
    val enabled: Boolean

    /** The plugin's data folder. */
    val shared: File

    /** A file bundled in the plugin, or null. */
    fun resource(path: String): InputStream?

    /** What fills `{papi:…}` placeholders for [sender]; null when PlaceholderAPI is not there. */
    fun placeholders(sender: Audience?): ((String) -> String?)?

    /** The server's message of the day. */
    val motd: String?

    /** The plugin's version. */
    val version: String
}

/**
 * An operator, or anyone holding [Permissions.ADMIN].
 */
val Audience.admin: Boolean get() = operator || can(Permissions.ADMIN)

/**
 * A phrase out of the locale, coloured for [to]. An empty phrase sends nothing.
 */
fun Lang.send(to: Audience, key: String, vararg values: Pair<String, Any?>) {
    val text = text(key, *values)
    // Empty text is skipped, so no blank line reaches the audience.
    if (text.isNotEmpty()) to.send(Legacy.color(text))
}
