package chat.allay.core

import java.util.UUID

/**
 * The players' answers to Allay's data notice: those who agreed are kept in [consented], and the gateway is
 * asked about the others.
 */
class Consents(
    private val consented: Consented,
    private val service: () -> Service<*>,
) {
    /** An answer to the notice, as the gateway names it in lower case. */
    enum class State {
        GIVEN,
        /** Not answered yet. */
        MISSING,
        DECLINED,
        WITHDRAWN,
        /** Too young to agree. */
        AGE,
        /** The gateway is too old to keep answers; counts as agreed. */
        UNSUPPORTED,
    }

    /** Whether the player is known to have agreed, answered without asking the gateway. */
    fun known(player: UUID): Boolean = consented.has(player)

    /** The player's answer; throws when the gateway can't be asked. */
    suspend fun check(player: UUID): State {
        if (consented.has(player)) return State.GIVEN
        val state = try {
            service().consent(player.toString()).uppercase().let { name -> State.entries.firstOrNull { it.name == name } }
                ?: State.MISSING
        } catch (error: ApiErrorException) {
            if (error.apiError.statusCode in OLD_BACKEND) return State.UNSUPPORTED
            throw error
        }
        // Agreed elsewhere (on another server of this gateway, or before consented.bin was lost).
        if (state == State.GIVEN) consented.add(player)
        return state
    }

    /** Whether Allay may keep and send the player's data. */
    suspend fun agreed(player: UUID): Boolean = check(player).let { it == State.GIVEN || it == State.UNSUPPORTED }

    private companion object {
        /** The statuses with which a gateway that keeps no answers replies. */
        val OLD_BACKEND = setOf(404, 405)
    }
}
