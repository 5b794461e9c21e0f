package chat.allay.spigot.menus

import chat.allay.core.Languages
import chat.allay.core.Locales
import chat.allay.spigot.audience
import chat.allay.spigot.of
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Lets a player pick the language Allay speaks with them, or hand the choice back to their game.
 */
class LanguageMenu(
    player: Player,
    private val locales: Locales,
    private val languages: Languages,
    /** Called when the menu is left. */
    private val back: () -> Unit,
) : Menu(player, size(languages.codes().size), locales.of(player).text("menus.language.title")) {

    private val codes = languages.codes().take(MAX)

    /** The controls sit in the middle of the bottom row. */
    private val auto = inventory.size - 6
    private val exit = inventory.size - 4

    override fun draw() {
        clear()
        val lang = locales.of(player)
        val chosen = languages.chosen(player.audience)
        codes.forEachIndexed { slot, code ->
            set(slot, shine(icon(Material.BOOK, "&e${languages.name(code)}", listOf(
                "&8$code",
                "",
                lang.text(if (code == chosen) "menus.language.current" else "menus.language.pick"),
            )), code == chosen))
        }
        set(auto, shine(icon(Material.COMPASS, lang.text("menus.language.auto"), listOf(
            lang.text("menus.language.auto_what"),
            "",
            lang.text(if (chosen == null) "menus.language.current" else "menus.language.pick"),
        )), chosen == null))
        set(exit, icon(Material.BARRIER, lang.text("menus.back")))
    }

    private fun shine(stack: ItemStack, on: Boolean) = stack.also {
        val meta = it.itemMeta
        meta?.setEnchantmentGlintOverride(on)
        it.itemMeta = meta
    }

    override fun click(slot: Int) {
        val code = when (slot) {
            auto -> null
            exit -> { press(); back(); return }
            else -> codes.getOrNull(slot) ?: return
        }
        press()
        // A String? picks the overload that saves the code as it is, null handing it back to the game.
        languages.choose(player.audience, code)
        back()
    }

    private companion object {
        /** Languages shown: four rows, the bottom row holds the controls. */
        const val MAX = 36

        /** Rows enough for [count] languages, and one for the controls. */
        fun size(count: Int) = (minOf(MAX, maxOf(1, count)) + 8) / 9 * 9 + 9
    }
}
