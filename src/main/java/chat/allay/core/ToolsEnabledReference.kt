package chat.allay.core

/**
 * A named internal function reference adapter.
 */
@Suppress("ClassName", "unused")
internal class ToolsEnabledReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, Config.Tools::class.java, "enabled", "enabled(Ljava/lang/String;)Z", 0), (String) -> Boolean {
    override fun invoke(name: String): Boolean {
        // This delegates straight to Config.Tools.enabled, and the receiver is cast on each call.
        return (receiver as Config.Tools).enabled(name)
    }
}
