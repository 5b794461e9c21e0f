package chat.allay.core.tools

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A button under an answer: the player clicks it in chat and the server does the rest (`/allay do <id>`).
 * Each has the [label] it shows. On the wire (`allay.button.v1`) it is an object whose `kind` names the
 * subclass and whose other fields are the subclass's own.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("kind")
sealed class Button {
    abstract val label: String

    /** Shows the way to a block. */
    @Serializable @SerialName("point")
    data class Point(override val label: String, val x: Int, val y: Int, val z: Int, val dimension: String? = null) : Button()

    /** Shows the way to a player. */
    @Serializable @SerialName("follow")
    data class Follow(override val label: String, val player: String) : Button()

    /** Opens the recipes of an item. */
    @Serializable @SerialName("recipe")
    data class Recipe(override val label: String, val item: String) : Button()

    /** Opens the enchantments for the item in hand. */
    @Serializable @SerialName("enchants")
    data class Enchants(override val label: String) : Button()

    /** Opens the brewing chain of a potion; [form] is potion, splash_potion or lingering_potion. */
    @Serializable @SerialName("brewing")
    data class Brewing(override val label: String, val potion: String, val form: String? = null) : Button()

    /** Opens the anvil plan for inventory [slots] onto the item in slot [target]; null means the held ones. */
    @Serializable @SerialName("anvil")
    data class Anvil(override val label: String, val slots: List<Int>? = null, val target: Int? = null) : Button()

    /** Opens the trades of the villagers around, for one [item] if given. */
    @Serializable @SerialName("villagers")
    data class Villagers(override val label: String, val item: String? = null) : Button()

    /** Opens a book Allay wrote. */
    @Serializable @SerialName("read_book")
    data class ReadBook(override val label: String, val book: String) : Button()

    /** Gives the player a book Allay wrote. */
    @Serializable @SerialName("take_book")
    data class TakeBook(override val label: String, val book: String) : Button()

    /** The player's answer to an agent's question: [reply] goes to the agent of [task]. */
    @Serializable @SerialName("reply")
    data class Reply(override val label: String, val task: String, val reply: String) : Button()

    /** A step of picking blocks for an agent, such as done or cancel. */
    @Serializable @SerialName("pick")
    data class Pick(override val label: String, val action: String) : Button()

    /** Puts back what an agent last moved. */
    @Serializable @SerialName("undo")
    data class Undo(override val label: String) : Button()

    /** Asks Allay [question]. */
    @Serializable @SerialName("ask")
    data class Ask(override val label: String, val question: String) : Button()

    /** Runs [command] as the player. */
    @Serializable @SerialName("command")
    data class Command(override val label: String, val command: String) : Button()

    /** Says [text] in chat as the player. */
    @Serializable @SerialName("say")
    data class Say(override val label: String, val text: String) : Button()

    /** Saves [text] as a memory, at the block [x] [y] [z] of [dimension] when the block names one. */
    @Serializable @SerialName("note")
    data class Note(
        override val label: String, val text: String,
        val x: Int? = null, val y: Int? = null, val z: Int? = null, val dimension: String? = null,
    ) : Button()

    /** Puts [text] into the chat box to copy. */
    @Serializable @SerialName("copy")
    data class Copy(override val label: String, val text: String) : Button()

    /** Switches chat mode [on] or off. */
    @Serializable @SerialName("chat_mode")
    data class ChatMode(override val label: String, val on: Boolean = true) : Button()

    /** Turns the chat-mode tips off. */
    @Serializable @SerialName("hide_tips")
    data class HideTips(override val label: String) : Button()

    /** Stops the answer being written. */
    @Serializable @SerialName("stop_question")
    data class StopQuestion(override val label: String) : Button()

    /** Stops an agent: the one of [task], or all the player's. */
    @Serializable @SerialName("stop_agent")
    data class StopAgent(override val label: String, val task: String? = null) : Button()
}
