package chat.allay.core

/**
 * The sound and particle cues of chat events, played for a player audience.
 */
interface Effects {

    /**
     * Plays [cue] for [audience] at the given [volume] and [pitch].
     */
    fun play(audience: PlayerAudience, cue: Cue, volume: Float, pitch: Float)

    /**
     * Shows the particle effect for [audience].
     */
    fun particles(audience: PlayerAudience)
}
