package chat.allay.core.tasks

/** A task set aside while its owner is away: parked [at] (epoch millis) for a [reason]; it takes no seat. */
data class Parked(val at: Long, val reason: String)
