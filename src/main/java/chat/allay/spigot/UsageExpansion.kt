/*
 * Publishes Allay's usage as four WorldAPI resources: all-time stats, a top-players list, one
 * player's card and ranked leaderboards. Every handler reads through the link stored by register,
 * so register must run before any request is served; until then each request fails with "Allay is
 * off". For each request, cost(req) decides whether cost figures are included, and that flag is
 * passed down to the link's numbers and card builders and to the leaderboard check.
 */
package chat.allay.spigot

import com.mairwunnx.worldapi.expansion.v2.Expansion
import com.mairwunnx.worldapi.expansion.v2.Param
import com.mairwunnx.worldapi.expansion.v2.Permission
import com.mairwunnx.worldapi.expansion.v2.PlayerRef
import com.mairwunnx.worldapi.expansion.v2.Request
import com.mairwunnx.worldapi.expansion.v2.Resource
import java.util.UUID

/** Allay's usage, as a WorldAPI expansion. */
object UsageExpansion : Expansion(
    "allay",
    "Allay",
    "Allay, the AI helper: questions asked, tokens, cost, and answer times, for the server and each player",
) {
    /**
     * Volatile so that a link set by register on one thread is seen by the threads serving
     * requests.
     */
    @Volatile
    private var link: WorldApiLink? = null

    val limit: Param<Int> = integer("limit", "How many players to return", 1, 500, 50)
    val player: Param<PlayerRef> = player("player", "A player's name or UUID")
    /**
     * Defaults to QUESTIONS; the COST board is refused by leaderboard unless cost(req) is true.
     */
    val board: Param<Board> = choice("board", "What players are ranked by. Cost only with players:private", Board::class.java, Board.QUESTIONS)

    /**
     * The map sum lets the "players" count replace any "players" key already returned by numbers.
     */
    val stats: Resource = resource("stats", "All-time questions by command, tokens read and written, answers and their average and median seconds, and players who asked. Cost in US dollars with players:private") { req ->
        link().numbers(link().book.total(), cost(req)) + mapOf("players" to link().book.players().size)
    }.publicly()

    val players: Resource = resource("players", "Players by questions asked, with their numbers. Cost in US dollars with players:private") { req ->
        players(req[limit], cost = cost(req))
    }.query(limit).publicly()

    val card: Resource = resource("players/{player}", "A player's numbers. Cost in US dollars with players:private") { req ->
        card(req[player].uuid(), cost = cost(req))
    }.publicly()

    /** Shaped as WorldAPI's own leaderboards. */
    val leaderboards: Resource = resource(
        "leaderboards/{board}",
        "Players ranked by questions, input_tokens, output_tokens, or cost (with players:private), shaped as WorldAPI's own leaderboards",
    ) { req ->
        leaderboard(req[board], req[limit], cost(req))
    }.query(limit).returns(Leaderboard::class.java).publicly()

    /**
     * The link is stored before the resources are registered, so no request can reach a null link
     * once registration has run.
     */
    fun register(link: WorldApiLink) {
        this.link = link
        register()
    }

    private fun link() = checkNotNull(link) { "Allay is off" }

    /**
     * Orders by questions asked, highest first; the sort is stable, so ties keep the book's order.
     * For example, asked counts 5, 9 and 3 with limit 2 give the players with 9 and 5.
     */
    private fun players(limit: Int, cost: Boolean) =
        link().book.players().entries
            .sortedByDescending { it.value.asked }
            .take(limit)
            .map { (id, totals) -> link().card(id, totals, cost) }

    private fun card(id: UUID, cost: Boolean): Map<String, Any?> {
        // An unknown player raises NoSuchElementException rather than returning an empty card.
        val totals = link().book.player(id) ?: throw NoSuchElementException("This player hasn't asked Allay here")
        return link().card(id, totals, cost)
    }

    private fun leaderboard(board: Board, limit: Int, cost: Boolean): Leaderboard {
        if (board == Board.COST && !cost) throw NoSuchElementException("Boards: questions, input_tokens, output_tokens")
        // Players whose score is zero or less are dropped before ranking. For example, scores 4, 0
        // and 7 with limit 1 show only the player with 7, while the total passed as ranked.size is
        // 2.
        val ranked = link().book.players().entries
            .map { (id, totals) -> id to board.score(totals) }
            .filter { it.second > 0.0 }
            .sortedByDescending { it.second }
        // Ranks start at 1 and follow list position, so tied scores still get distinct ranks.
        val entries = ranked.take(limit).mapIndexed { i, (id, value) ->
            Ranked(i + 1, PlayerRef(id, link().name(id)), value)
        }
        return Leaderboard(board.name.lowercase(), board.title, board.unit, ranked.size, entries)
    }

    /**
     * Cost is shown only to non-anonymous requests that hold PLAYERS_PRIVATE.
     */
    private fun cost(req: Request) = !req.anonymous() && req.can(Permission.PLAYERS_PRIVATE)
}
