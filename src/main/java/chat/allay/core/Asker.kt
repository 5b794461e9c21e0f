package chat.allay.core

import java.util.UUID

/**
 * Who asked, as the request to the gateway describes them. Game facts are read when the ask starts.
 */
interface Asker {
    val name: String
    /** Null for the console. */
    val uuid: UUID?
    val operator: Boolean
    /** The language the answer is wanted in. */
    val locale: String?
    val dimension: String?
    val gameMode: String?
    fun can(permission: String): Boolean
    /** Time of day in ticks, where the world has a day cycle. */
    val time: Int?
    /** Day number, counted from 1. */
    val day: Long?
    /** clear, rain or thunder. */
    val weather: String?
    val position: Protocol.Position?
}
