package chat.allay.core.tools

/**
 * What goes in a draft cell: the platform block [data], a readable [label], and the ids in [keys]
 * it is matched by.
 */
internal class DraftBlock<B : Any>(
    val data: B?,
    val label: String?,
    val keys: Set<String>,
)
