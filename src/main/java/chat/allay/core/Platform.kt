package chat.allay.core

/**
 * An operator, or anyone holding [Permissions.ADMIN].
 */
val Audience.admin: Boolean get() = operator || can(Permissions.ADMIN)

/**
 * A phrase out of the locale, coloured for [to]. An empty phrase sends nothing.
 */
fun Lang.send(to: Audience, key: String, vararg values: Pair<String, Any?>) {
    val text = text(key, *values)
    // Empty text is skipped, so no blank line reaches the audience.
    if (text.isNotEmpty()) to.send(Legacy.color(text))
}
