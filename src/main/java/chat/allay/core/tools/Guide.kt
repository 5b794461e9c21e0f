/*
 * Holds a fixed table of Allay's commands and turns it into per-player help, with no state of its
 * own. Each row pairs what to type with a permission node and a description; commands() keeps the
 * rows whose node the caller's predicate accepts and drops the node from the result. prefixes()
 * builds the chat-mode prefix list the same way, gated first on allay.chat. The predicate is the
 * only input, so the result depends only on the player's permissions.
 */
package chat.allay.core.tools

/**
 * The table of Allay's commands with the permission each needs, and the chat
 * mode prefixes, both filtered by what the player may run.
 */
object Guide {
  /**
   * Rows are (what to type, permission, description), and their order here is the order players
   * see. One node may gate several rows: allay.ask alone unlocks /ask, /allay, language, cancel,
   * new, memory and the three privacy rows for the player.
   */
  private val COMMANDS =
      listOf(
          Triple("/ask <question>", "allay.ask", "a private question; only the player sees it and the answer"),
          Triple(
              "/askall <question>", "allay.askall",
              "a question every player online sees, with the answer"),
          Triple("/askx <request>", "allay.askx", "turns a request into commands and runs them as the player"),
          Triple(
              "/allay", "allay.ask",
              "opens a settings window: chat mode and its tip, time zone, language, memory, starting over, full privacy, and the player's data; admins also get reload, the subscription's status, and the payment link there"),
          Triple("/allay chat [on|off]", "allay.chat",
              "chat mode: everything the player writes in chat goes to Allay"),
          Triple("/allay hints [on|off]", "allay.chat",
              "the tip about chat mode under answers"),
          Triple(
              "/allay language [code|auto]",
              "allay.ask",
              "picks the language Allay answers in, such as en or ru; auto goes back to the one picked by the player's country and game"),
          Triple(
              "/allay cancel",
              "allay.ask",
              "stops the answer being written; with no answer running, ends the way trail"),
          Triple("/allay new", "allay.ask", "starts the conversation over; memories stay"),
          Triple(
              "/allay memory", "allay.ask",
              "opens a window of what Allay remembers about the player: pinned ones first, then places nearest first, with their tags to filter by; each memory opens with the way to its place and buttons to pin, edit (text, title, tags), or forget it; buttons there add one (with the player's place, if they like) or forget all"),
          Triple("/allay privacy", "allay.ask",
              "opens a window of what Allay keeps about the player on this server and for how long, with full privacy as a switch and buttons to download it all (a 24-hour link in chat), take the agreement back, or erase it all, each after a confirmation"),
          Triple("/allay privacy full on|off", "allay.ask",
              "full privacy: the backend's admin panel knows the player by a pseudonym instead of their name, UUID, and skin; memories and the conversation work as before. Also a switch in the /allay window"),
          Triple("/allay privacy agree|withdraw", "allay.ask",
              "agrees to Allay's data notice, which it shows before the first question, or takes the agreement back; without it Allay doesn't answer the player"),
          Triple(
              "/allay reload",
              "allay.reload",
              "reloads Allay's settings and languages; also a button in the /allay window"),
          Triple(
              "/allay status",
              "allay.admin",
              "who pays for the model on this server: the own key, or the subscription with its plan, paid-until date, and how much of the limit is used"),
          Triple("/allay link", "allay.admin",
              "a one-time link to pay for Allay's subscription in Telegram Stars (week, month, or year)"),
          Triple("/allay init", "allay.admin",
              "on a self-hosted backend, a one-time link that sets up the backend's web admin panel; once it has an account, a one-time link that sets a new password for a forgotten one"),
          Triple("/allay privacy export|erase <player>", "allay.admin",
              "for a player who asks: a 24-hour link to everything Allay keeps about them, to hand over, or erases it"),
          Triple("/allay chathistory reset", "allay.admin",
              "erases everything Allay keeps of this server's chat for chat_history, after a confirmation"),
          Triple("/allay locale [player]", "allay.admin",
              "which language a player reads Allay in, and why: their IP's country, their game's language, or the default"),
      )

  /**
   * (what to type, what it does) for each command the player has the
   * permission for, in table order.
   */
  fun commands(can: (String) -> Boolean): List<Pair<String, String>> =
      COMMANDS.filter { can(it.second) }.map { it.first to it.third }

  /**
   * Chat mode's prefixes and what each does, plain text first; empty when
   * the player may not use chat mode.
   */
  fun prefixes(can: (String) -> Boolean): Map<String, String> {
    // This check comes before the others, so chat mode's node decides everything. A player with
    // allay.askx and allay.askall but not allay.chat still gets an empty map.
    if (!can("allay.chat")) {
      return emptyMap()
    }
    // buildMap keeps entries in the order they were put, which keeps plain text first and "~"
    // last.
    return buildMap {
      put("plain text", "a private question, like /ask")
      // The "!" and "?" entries each need their own permission as well as allay.chat. For example,
      // a player with allay.chat and allay.askall but not allay.askx gets three entries: plain
      // text, "?" and "~".
      if (can("allay.askx")) {
        put("!", "commands, like /askx")
      }
      if (can("allay.askall")) {
        put("?", "a question everyone sees, like /askall")
      }
      // Every player who passes the allay.chat check gets this entry, because no other permission
      // gates it.
      put("~", "an ordinary chat message to the other players")
    }
  }
}
