package chat.allay.core

/**
 * A named internal function reference adapter.
 */
@Suppress("ClassName", "unused")
internal class AllayNoticeReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, Allay::class.java, "notice", "notice()Ljava/util/List;", 0), () -> List<String> {
    /**
     * Arity 0 matches this no-argument invoke, and notice() is called afresh each time.
     */
    override fun invoke(): List<String> {
        return (receiver as Allay).notice()
    }
}
