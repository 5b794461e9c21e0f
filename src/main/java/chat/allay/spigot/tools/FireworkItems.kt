/*
 * Turns normalized firework specs into Bukkit rocket and firework star item stacks. Each star spec
 * becomes a FireworkEffect through the shape table and dye color lookup; a rocket carries one
 * effect per star plus its flight power, while a star item carries exactly one effect.
 */
package chat.allay.spigot.tools

import chat.allay.core.tools.Fireworks
import org.bukkit.Color
import org.bukkit.DyeColor
import org.bukkit.FireworkEffect
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.FireworkEffectMeta
import org.bukkit.inventory.meta.FireworkMeta

/** Live firework items, built from normalized specs; colors are named dye colors. */
internal object FireworkItems {

    /**
     * A shape missing from this map makes getValue throw, so specs must already use these keys.
     */
    private val TYPES = mapOf(
        "small_ball" to FireworkEffect.Type.BALL,
        "large_ball" to FireworkEffect.Type.BALL_LARGE,
        "star" to FireworkEffect.Type.STAR,
        "creeper" to FireworkEffect.Type.CREEPER,
        "burst" to FireworkEffect.Type.BURST,
    )

    /**
     * Uppercasing matches DyeColor constants, e.g. "light_blue" becomes LIGHT_BLUE; an unknown
     * name throws from valueOf.
     */
    private fun color(name: String): Color = DyeColor.valueOf(name.uppercase()).fireworkColor

    private fun effect(star: Fireworks.Star): FireworkEffect =
        FireworkEffect.builder()
            .with(TYPES.getValue(star.shape))
            .withColor(star.colors.map(::color))
            .apply { if (star.fade.isNotEmpty()) withFade(star.fade.map(::color)) }
            .trail(star.trail)
            .flicker(star.twinkle)
            .build()

    fun rocket(spec: Fireworks.Spec, amount: Int): ItemStack {
        val item = ItemStack(Material.FIREWORK_ROCKET, amount)
        val meta = item.itemMeta as FireworkMeta
        meta.power = spec.flight
        meta.addEffects(spec.stars.map(::effect))
        // itemMeta hands out a copy, so the edits reach the item only once it is set back.
        item.itemMeta = meta
        return item
    }

    fun star(star: Fireworks.Star, amount: Int): ItemStack {
        val item = ItemStack(Material.FIREWORK_STAR, amount)
        val meta = item.itemMeta as FireworkEffectMeta
        meta.effect = effect(star)
        item.itemMeta = meta
        return item
    }

    /**
     * single() throws unless the spec holds exactly one star; any other id yields a rocket.
     */
    fun of(id: String, spec: Fireworks.Spec, amount: Int): ItemStack =
        if (id == "firework_star") star(spec.stars.single(), amount) else rocket(spec, amount)
}
