package chat.allay.core

import java.util.UUID

/**
 * A named internal function reference adapter.
 */
@Suppress("ClassName", "unused")
internal class LocalesCountryReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, Locales::class.java, "country", "country(Ljava/util/UUID;)Ljava/lang/String;", 0), (UUID) -> String {
    override fun invoke(uuid: UUID): String {
        // The cast runs on every call, so a receiver that isn't Locales throws here.
        return (receiver as Locales).country(uuid)
    }
}
