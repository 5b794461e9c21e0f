package chat.allay.spigot.tools

import chat.allay.core.tools.Dimensions
import org.bukkit.World
import java.util.Locale

/** The dimension id of a world, taken from its [World.Environment]. */
fun Dimensions.id(world: World): String = id(world.environment)

/** The dimension id of an environment. */
fun Dimensions.id(environment: World.Environment): String = when (environment) {
    // Bukkit environments map onto the vanilla dimension ids. Any environment not listed is
    // lowercased by its own name.
    World.Environment.NORMAL -> "overworld"
    World.Environment.NETHER -> "the_nether"
    World.Environment.THE_END -> "the_end"
    else -> environment.name.lowercase(Locale.ROOT) // any other environment by its own name
}
