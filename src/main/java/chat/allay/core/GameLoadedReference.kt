package chat.allay.core

import java.util.UUID

/**
 * A named internal function reference adapter.
 */
@Suppress("ClassName", "unused")
internal class GameLoadedReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, Allay.Game::class.java, "loaded", "loaded(Ljava/util/UUID;Lchat/allay/core/PlayerState;)V", 0), (UUID, PlayerState) -> Unit {
    /**
     * Arity 2 above matches these two parameters, and a receiver that isn't a Game fails the cast.
     */
    override fun invoke(uuid: UUID, state: PlayerState) {
        (receiver as Allay.Game).loaded(uuid, state)
    }
}
