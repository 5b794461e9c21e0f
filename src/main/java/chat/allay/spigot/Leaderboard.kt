package chat.allay.spigot

import chat.allay.core.UsageBook
import com.mairwunnx.worldapi.expansion.v2.PlayerRef

/** What [UsageExpansion]'s leaderboards rank players by. */
enum class Board(val title: String, val unit: String) {
    QUESTIONS("Questions asked", "questions"),
    INPUT_TOKENS("Tokens read", "tokens"),
    OUTPUT_TOKENS("Tokens written", "tokens"),
    COST("Cost", "USD");

    /** A player's score on this board. */
    fun score(totals: UsageBook.Totals): Double = when (this) {
        QUESTIONS -> totals.asked.toDouble()
        INPUT_TOKENS -> totals.input_tokens.toDouble()
        OUTPUT_TOKENS -> totals.output_tokens.toDouble()
        COST -> totals.cost
    }
}

/** One board's ranking, shaped as WorldAPI's own leaderboards; [total] counts every ranked player. */
@JvmRecord
data class Leaderboard(val board: String, val title: String, val unit: String, val total: Int, val entries: List<Ranked>)

/** A player's place on a board. */
@JvmRecord
data class Ranked(val rank: Int, val player: PlayerRef, val value: Double)
