package chat.allay.core

/** The moments of a chat that play a sound for the player. */
enum class Cue { ANSWER, ERROR, THINKING, REMINDER }
