package chat.allay.core

/**
 * A named internal function reference adapter.
 */
@Suppress("ClassName", "unused")
internal class GameNamesReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, Allay.Game::class.java, "names", "names(Ljava/lang/String;)Ljava/util/Map;", 0), (String) -> Map<String, String> {
    /**
     * The receiver must be an Allay.Game, or the cast throws ClassCastException.
     */
    override fun invoke(name: String): Map<String, String> {
        return (receiver as Allay.Game).names(name)
    }
}
