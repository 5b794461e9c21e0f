package chat.allay.core

import java.net.InetAddress
import java.util.UUID

/**
 * Whoever Allay talks to: a player or the console, as the core sees them.
 */
interface Audience {
    /** The name shown to others. */
    val name: String

    /** The player's id; null for the console. */
    val uuid: UUID?

    /** Whether this is a server operator. */
    val operator: Boolean

    /** Whether this audience holds [permission]. */
    fun can(permission: String): Boolean

    /** Whether this audience holds [permission]; [byDefault] when the permission is not set for it. */
    fun can(permission: String, byDefault: Boolean): Boolean

    /** Sends one line of already coloured legacy text. */
    fun send(text: String)

    /** Sends a line with buttons; an audience without buttons gets its plain text. */
    fun send(line: Line)
}

/**
 * A player online.
 */
interface PlayerAudience : Audience {
    override val uuid: UUID

    /** The client's locale, such as `en_us`. */
    val locale: String

    /** Where the player stands. */
    val position: Protocol.Position

    /** Whether the player is still connected. */
    val online: Boolean

    /** The player's address, when known. */
    val address: InetAddress?

    /** Opens [window] as a dialog. */
    fun show(window: Window)

    /** Closes the dialog the player has open. */
    fun closeWindow()

    /** The platform's own player object, if it is a [type]. */
    fun <T : Any> unwrap(type: Class<T>): T?

    /** Shows [text] (coloured legacy text) in the status line above the hotbar; an empty text clears it. */
    fun status(text: String)

    /** Runs [command], its slash included, as the player; false when the server knows no such command. */
    fun perform(command: String): Boolean
}
