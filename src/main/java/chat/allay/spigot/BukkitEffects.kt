/*
 * Turns the configured UI settings into Bukkit sounds and a particle type. Each name is resolved
 * once, at construction, and a name that fails to parse falls back to a built-in default with a
 * logged warning. play looks up the sound for a cue and plays it at the player, while particles
 * spawns the configured particle above them.
 */
package chat.allay.spigot

import chat.allay.core.Config
import chat.allay.core.Cue
import chat.allay.core.Effects
import chat.allay.core.PlayerAudience
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.plugin.java.JavaPlugin

internal class BukkitEffects(private val plugin: JavaPlugin, config: Config) : Effects {

    private val ui = config.ui
    private val particle =
        value("ui.particles.type", ui.particleType, Particle.ENCHANT) { Particle.valueOf(it) }
    private val sounds: Map<Cue, Sound> = mapOf(
        Cue.ANSWER to sound(ui.successSound, Sound.ENTITY_ALLAY_ITEM_GIVEN),
        Cue.ERROR to sound(ui.errorSound, Sound.ENTITY_ALLAY_AMBIENT_WITHOUT_ITEM),
        Cue.THINKING to sound(ui.thinkingSound, Sound.ENTITY_ALLAY_AMBIENT_WITH_ITEM),
        Cue.REMINDER to Sound.BLOCK_NOTE_BLOCK_BELL
    )

    /** A Bukkit sound name, or a registry key when the name contains a dot. */
    private fun sound(setting: Config.Sound, default: Sound): Sound =
        value(setting.key, setting.name, default) {
            // Names containing a dot are lowercased again and looked up as namespaced keys in the
            // sound registry. A null key or a missing entry makes the `!!` throw, which value
            // turns into the default.
            if ('.' in it) Registry.SOUNDS[NamespacedKey.fromString(it.lowercase())!!]!! else Sound.valueOf(it)
        }

    private fun <T> value(key: String, name: String?, default: T, parse: (String) -> T): T {
        // An unset name gives the default quietly, without a warning.
        if (name == null) return default
        // parse gets the upper-cased name, so "enchant" matches Particle.ENCHANT, and any
        // exception it throws means "unknown value".
        return runCatching { parse(name.uppercase()) }.getOrElse {
            plugin.logger.warning("$key: there is no such value as $name; using the default")
            default
        }
    }

    /**
     * REMINDER has no setting and is always the note-block bell; getValue throws for a cue missing
     * from sounds.
     */
    override fun play(player: PlayerAudience, cue: Cue, volume: Float, pitch: Float) =
        with(player.player) { playSound(location, sounds.getValue(cue), volume, pitch) }

    override fun particles(player: PlayerAudience) {
        with(player.player) {
            // The spawn point is raised by the height offset, and particles spread 0.3 blocks on
            // each axis with speed 0.01.
            world.spawnParticle(particle, location.add(0.0, ui.particleHeightOffset, 0.0), ui.particleCount, 0.3, 0.3, 0.3, 0.01)
        }
    }
}
