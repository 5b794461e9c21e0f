package chat.allay.core.tools

import chat.allay.core.Clicks
import chat.allay.core.Lang
import chat.allay.core.PlayerAudience
import chat.allay.core.send

/** What a player is told when a trail ends, with a button to show the way again. */
object TrailNotes {
    /** The way to [x], [y], [z] ended [remaining] blocks short (null: the player left the world). */
    fun ended(lang: Lang, player: PlayerAudience, remaining: Long?, clicks: Clicks, x: Int, y: Int, z: Int, dimension: String) {
        if (remaining == null) lang.send(player, "trails.left_world")
        else lang.send(player, "trails.ended", "distance" to remaining)
        clicks.show(player, listOf(Button.Point(lang.text("trails.again"), x, y, z, dimension)))
    }

    /** The player arrived, the spot [dy] blocks above (below when negative). */
    fun arrived(lang: Lang, player: PlayerAudience, dy: Int) = when {
        dy > 2 -> lang.send(player, "trails.arrived_below", "blocks" to dy)
        dy < -2 -> lang.send(player, "trails.arrived_above", "blocks" to -dy)
        else -> lang.send(player, "trails.arrived")
    }

    /** Following [name] ran out of time. */
    fun followEnded(lang: Lang, player: PlayerAudience, name: String, clicks: Clicks) {
        lang.send(player, "trails.follow_ended", "name" to name)
        clicks.show(player, listOf(Button.Follow(lang.text("trails.follow_again"), name)))
    }
}
