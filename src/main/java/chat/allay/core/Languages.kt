package chat.allay.core

/** Languages a player can pick by hand, and the choice saved for each player. */
class Languages(
    private val locales: Locales,
    private val settings: PlayerSettings,
) {
    /** The language's own name, or the code itself when no name is known. */
    fun name(code: String): String = NAMES[code] ?: code

    /** The available languages: bundled ones first in bundle order, then the rest alphabetically. */
    fun codes(): List<String> = locales.codes.sortedWith(
        compareBy({ it !in Texts.BUNDLED }, { Texts.BUNDLED.indexOf(it) }, { it })
    )

    /** The language the player asked for, or `null` while the language follows their client.
     *  A saved code that is no longer available counts as none. */
    fun chosen(player: PlayerAudience): String? = settings.of(player.uuid).language?.takeIf { it in locales.codes }

    /** Saves the player's choice, `null` handing it back to the client, and tells them the result. */
    fun choose(player: PlayerAudience, code: String?) {
        // The choice is saved before the language is looked up again below, so the confirmation is
        // sent in the language the new choice produces.
        settings.update(player.uuid) { it.copy(language = code) }
        locales.chose(player)

        val lang = locales.of(player)
        // With no choice, the name shown is the language the client resolved to, so "auto" reports
        // what the player will actually see.
        lang.send(player, if (code == null) "messages.language_auto" else "messages.language_set",
            "language" to name(if (code == null) lang.code else code))
    }

    /** Sets the language from what the player typed, "auto" resetting it. A language that is not
     *  available, neither in full nor by its language part, comes back `false`. */
    fun choose(player: PlayerAudience, typed: String): Boolean {
        val wanted = LocaleResolver.normalize(typed)
        // The check runs on the normalized text, so " AUTO " resets too.
        if (wanted == "auto") return choose(player, null).let { true }

        // An exact match wins. Otherwise the language part is tried: "pt-BR" becomes "pt_br" and
        // falls back to "pt".
        val code = locales.codes.firstOrNull { it == wanted }
            ?: locales.codes.firstOrNull { it == wanted.substringBefore('_') }
            ?: return false

        // The cast picks the nullable overload. A plain String would call this function again and
        // never return.
        choose(player, code as String?)
        return true
    }

    private companion object {
        /** Each language's name in that language. */
        private val NAMES = mapOf(
            "en" to "English",
            "ru" to "Русский",
            "es" to "Español",
            "pt" to "Português",
            "de" to "Deutsch",
        )
    }
}
