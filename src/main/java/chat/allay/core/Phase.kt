package chat.allay.core

/** Where a run is: still thinking, or writing the answer. */
enum class Phase { THINKING, ANSWERING }
