/*
 * Builds a 45-slot inventory panel that shows a player's chat, tip, privacy, time zone and
 * language settings, and routes clicks on it to the matching actions. draw reads the player's
 * stored settings from features and places icons, and permission checks decide which slots get
 * icons at all. click rereads the settings, flips the chosen one through features.chat or privacy,
 * then calls changed so the panel redraws with the new state. Actions that open another view close
 * the inventory first, while zone and language call the supplied callbacks.
 */
package chat.allay.spigot.menus

import chat.allay.core.Lang
import chat.allay.core.Languages
import chat.allay.core.MemoryCommands
import chat.allay.core.PrivacyCommands
import chat.allay.spigot.audience
import chat.allay.spigot.explain
import chat.allay.spigot.tools.Features
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/** A small panel for the player's own chat settings, with admin actions for those allowed. */
class SettingsMenu(
    player: Player, private val lang: Lang, private val features: Features,
    private val memory: MemoryCommands, private val privacy: PrivacyCommands,
    private val version: String, private val languages: Languages,
    private val admin: Admin, private val chooseLanguage: () -> Unit, private val chooseZone: () -> Unit,
) : Menu(player, 45, lang.text("menus.settings.title")) {
    /** The admin-only actions offered in the menu. */
    class Admin(val reload: () -> Unit, val status: () -> Unit, val pay: () -> Boolean, val link: () -> Unit)
    /**
     * Each toggle pairs an icon slot with a state slot nine higher, one row down in the nine-wide
     * grid (10/19, 11/20, 16/25), and admin buttons share the bottom row with CLOSE.
     */
    private companion object {
        const val HEADER = 4
        const val CHAT = 10; const val TIP = 11
        const val STATE_CHAT = 19; const val STATE_TIP = 20
        const val ZONE = 13
        const val LANGUAGE = 22
        const val PRIVATE = 16; const val STATE_PRIVATE = 25
        const val MEMORY = 28; const val NEW = 29
        const val DATA = 34
        const val CLOSE = 40
        const val RELOAD = 38; const val STATUS = 42; const val LINK = 43
    }

    /**
     * These are read on every access, not cached, so a permission change applies on the next draw
     * or click.
     */
    private val reloadAllowed: Boolean get() = player.hasPermission("allay.reload")
    private val adminAllowed: Boolean get() = player.hasPermission("allay.admin")
    private val chatAllowed: Boolean get() = player.hasPermission("allay.chat")
    private val askAllowed: Boolean get() = player.hasPermission("allay.ask")

    override fun draw() {
        clear()
        val mine = features.settings.of(player.uniqueId)

        set(HEADER, icon(Material.BOOK, lang.text("menus.settings.header", "version" to version),
            lines("header_ask", "header_askall", "header_more")))

        toggle(CHAT, STATE_CHAT, Material.WRITABLE_BOOK, "chat", mine.chat_mode, chatAllowed,
            lines("chat_what", "chat_prefixes"))
        toggle(TIP, STATE_TIP, Material.LANTERN, "tip", mine.hints, chatAllowed, lines("tip_what"))

        val zone = features.zones.of(player.uniqueId)
        // An invalid zone id makes ZoneId.of throw, and the time then shows as "?" instead of
        // stopping the draw.
        val time = runCatching { ZonedDateTime.now(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("HH:mm")) }
            .getOrDefault("?")
        val language = features.locales.explain(player)
        // Any source other than "chosen" is described with the automatic text.
        val how = lang.text(
            if (language.source == "chosen") "menus.settings.language_chosen" else "menus.settings.language_auto")
        set(LANGUAGE, icon(Material.GLOBE_BANNER_PATTERN, lang.text("menus.settings.language"), listOf(
            lang.text("menus.settings.language_now", "language" to languages.name(language.code), "how" to how),
            lang.text("menus.settings.language_click"))))
        set(ZONE, icon(Material.CLOCK, lang.text("menus.settings.zone"), listOf(
            lang.text("menus.settings.zone_now", "zone" to zone, "time" to time),
            lang.text("menus.settings.zone_change"))))

        if (askAllowed) {
            set(MEMORY, icon(Material.KNOWLEDGE_BOOK, lang.text("menus.settings.memory"),
                lines("memory_click")))
            set(NEW, icon(Material.FEATHER, lang.text("menus.settings.new"),
                lines("new_what", "new_confirm")))
            // Passes true for allowed because this branch already requires askAllowed.
            toggle(PRIVATE, STATE_PRIVATE, Material.ENDER_EYE, "private", mine.full_privacy, true,
                lines("private_what", "private_keeps"))
            set(DATA, icon(Material.SHIELD, lang.text("menus.settings.data"),
                lines("data_what", "data_click")))
        }
        set(CLOSE, icon(Material.BARRIER, lang.text("menus.close")))
        if (reloadAllowed) set(RELOAD, icon(Material.REPEATING_COMMAND_BLOCK, lang.text("menus.settings.reload"),
            lines("reload_what")))
        if (adminAllowed) {
            set(STATUS, icon(Material.GOLD_INGOT, lang.text("menus.settings.status"), lines("status_what")))
            // pay is called on each draw, so the link button appears or vanishes with its current
            // result, and click checks it again.
            if (admin.pay()) set(LINK, icon(Material.EMERALD, lang.text("menus.settings.link"), lines("link_what")))
        }
    }

    /**
     * With hints off and allowed true, the lantern gets no glint, its lore is the tip_what text, a
     * blank line, the off text and the toggle text, and slot 20 gets a red pane.
     */
    private fun toggle(slot: Int, state: Int, material: Material, key: String,
        on: Boolean, allowed: Boolean, about: List<String>) {
        val status = lang.text(if (on) "menus.settings.state_on" else "menus.settings.state_off")
        val action = lang.text(if (allowed) "menus.settings.toggle" else "menus.settings.unavailable")
        set(slot, shine(icon(material, lang.text("menus.settings.$key"),
            about + "" + status + action), on))
        set(state, icon(if (on) Material.LIME_STAINED_GLASS_PANE else Material.RED_STAINED_GLASS_PANE, status))
    }

    /**
     * Prefixes each key, so "tip_what" is looked up as "menus.settings.tip_what".
     */
    private fun lines(vararg keys: String): List<String> =
        keys.map { "menus.settings.$it" }.map(lang::text)

    /**
     * If the stack has no meta it is returned unchanged; assigning itemMeta back is what applies
     * the glint, since Bukkit hands out a copy.
     */
    private fun shine(stack: ItemStack, on: Boolean): ItemStack =
        stack.apply { itemMeta = itemMeta?.apply { setEnchantmentGlintOverride(on) } }

    override fun click(slot: Int, shift: Boolean) {
        // Settings are read again here so a toggle flips the stored value, not whatever was drawn
        // earlier.
        val mine = features.settings.of(player.uniqueId)
        when (slot) {
            // Both the icon and its state pane toggle the setting; without permission the click
            // does nothing.
            CHAT, STATE_CHAT -> if (chatAllowed) {
                features.chat.set(player.audience, !mine.chat_mode); changed()
            }
            TIP, STATE_TIP -> if (chatAllowed) {
                features.chat.hints(player.audience, !mine.hints); changed()
            }
            ZONE -> { press(); chooseZone() }
            LANGUAGE -> { press(); chooseLanguage() }
            PRIVATE, STATE_PRIVATE -> if (askAllowed) {
                privacy.setFull(player.audience, !mine.full_privacy); changed()
            }
            MEMORY -> if (askAllowed) { press(); player.closeInventory(); memory.open(player.audience) }
            // Starting a new session needs a shift-click as confirmation.
            NEW -> if (askAllowed && shift) { press(); player.closeInventory(); memory.newSession(player.audience) }
            DATA -> if (askAllowed) { press(); player.closeInventory(); privacy.info(player.audience) }
            // Reload keeps the menu open and redraws it, unlike the other admin actions.
            RELOAD -> if (reloadAllowed) { admin.reload(); changed() }
            STATUS -> if (adminAllowed) { press(); player.closeInventory(); admin.status() }
            LINK -> if (adminAllowed && admin.pay()) { press(); player.closeInventory(); admin.link() }
            CLOSE -> { press(); player.closeInventory() }
        }
    }

    /**
     * A plain click counts as non-shift, so it can never start a new session.
     */
    override fun click(slot: Int) = click(slot, shift = false)

    /**
     * Calls press and then rebuilds every slot from the current settings.
     */
    private fun changed() { press(); draw() }
}
