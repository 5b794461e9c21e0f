package chat.allay.core

/**
 * A named internal function reference adapter.
 */
@Suppress("ClassName", "unused")
internal class LocalesNamesReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, Locales::class.java, "names", "names(Lchat/allay/core/PlayerAudience;)Ljava/lang/String;", 0), (PlayerAudience) -> String {
    override fun invoke(audience: PlayerAudience): String {
        // The signature string above must match Locales.names, taking a PlayerAudience and
        // returning a String.
        return (receiver as Locales).names(audience)
    }
}
