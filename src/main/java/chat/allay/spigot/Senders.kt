/*
 * Recovers the Bukkit sender behind a run and sends it localized, colour-converted text.
 */
package chat.allay.spigot

import chat.allay.core.Lang
import chat.allay.core.Legacy
import chat.allay.core.Run
import org.bukkit.command.CommandSender

val Run.sender: CommandSender get() = (asker as SenderAsker).sender

fun Lang.send(to: CommandSender, key: String, vararg values: Pair<String, Any?>) {
    val text = text(key, *values)
    // Empty translations send nothing at all.
    if (text.isEmpty()) return
    to.sendMessage(Legacy.color(text))
}
