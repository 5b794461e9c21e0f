package chat.allay.core

/**
 * A dialog: a title, paragraphs, text inputs and buttons, with an optional exit button below.
 *
 * @param maxWidth the width of the paragraphs, read back as [width]
 * @param fields the text inputs, read back as [inputs]
 */
class Window(
    val title: String,
    val paragraphs: List<String>,
    val buttons: List<Button> = emptyList(),
    val columns: Int = 1,
    maxWidth: Int = 400,
    val exit: Button? = null,
    fields: List<Input> = emptyList(),
    /** Whether URLs in the paragraphs can be clicked. */
    val links: Boolean = false,
) {
    val width: Int = maxWidth
    val inputs: List<Input> = fields

    /**
     * The window as the renderers take it. Texts not coloured yet (no `§` in them) get their `&` codes
     * coloured; a text already coloured, as [Legacy.withText] makes it, is kept as it is. A button whose
     * command holds `$(…)` becomes a [Button.template] filled from the inputs.
     */
    fun ready(): Window = Window(
        colored(title), paragraphs.map(::colored), buttons.map(Button::ready), columns, width, exit?.ready(),
        inputs.map { Input(it.key, colored(it.label), it.maxLength, it.width, it.initial) }, links,
    )

    /**
     * A button: [url] opens a page, else [command] runs; a [template] command gets the inputs' values
     * put in place of its `$(key)`s.
     */
    class Button(
        val label: String,
        val tooltip: String,
        val width: Int,
        val command: String? = null,
        val url: String? = null,
        val template: Boolean = false,
    ) {
        internal fun ready(): Button = Button(
            colored(label), colored(tooltip), width, command, url, template || command?.contains("$(") == true,
        )
    }

    /** A text input; [key] names it in a template command. */
    class Input(id: String, val label: String, val maxLength: Int, val width: Int, default: String = "") {
        val key: String = id
        val initial: String = default
    }

    companion object {
        /** A button labelled with the texts under [key] and [hoverKey], running [command]. */
        fun button(lang: Lang, key: String, hoverKey: String, command: String, width: Int = 300): Button =
            Button(lang.text(key), lang.text(hoverKey), width, command)

        private fun colored(text: String): String = if ('§' in text) text else Legacy.color(text)
    }
}
