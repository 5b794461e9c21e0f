package chat.allay.core.tasks

/** Items an agent waits for (wait_for_items): [count] of [item]. */
data class Need(val item: String, val count: Int)
