package chat.allay.core

/**
 * A named internal function reference adapter.
 */
@Suppress("ClassName", "unused")
internal class UsagePickedReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(2, receiver, Usage::class.java, "picked", "picked(Ljava/lang/String;Ljava/lang/String;)V", 0), (String, String) -> Unit {
    /**
     * Arguments pass through in order, from first and then name, as picked declares them.
     */
    override fun invoke(from: String, name: String) {
        (receiver as Usage).picked(from, name)
    }
}
