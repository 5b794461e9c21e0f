package chat.allay.core

/**
 * One chat line made of text and clickable buttons.
 */
class Line(val parts: List<Part>) {

    /** A piece of the line. */
    sealed interface Part

    /** Coloured legacy text; with [links], URLs in it can be clicked. */
    class Text(val text: String, val links: Boolean = false) : Part

    /** A button: its label, the text shown on hover, and what a click does. */
    class Button(val label: String, val hover: String, val click: Click) : Part

    /** What a button does when clicked. */
    sealed class Click {
        /** Runs a command as the player. */
        class Run(val command: String) : Click()

        /** Opens a web page. */
        class Open(val url: String) : Click()

        /** Copies text to the clipboard. */
        class Copy(val text: String) : Click()
    }

    companion object {
        /** A space between two buttons. */
        val SPACE: Part = Text(" ")
    }
}
