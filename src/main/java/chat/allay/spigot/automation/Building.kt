package chat.allay.spigot.automation

import chat.allay.core.tasks.Agents
import chat.allay.core.tasks.Task
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/** Building for agents: the site each building task works at. */
object Building {
    lateinit var plugin: JavaPlugin

    /** The site of each building task by task id, set when its construction starts. */
    val sites = ConcurrentHashMap<String, Agents.Site>()

    /** Where [task] builds, while the player is in that world. */
    fun site(task: Task, player: Player): Agents.Site? = sites[task.id]?.takeIf { it.at.world == player.world.name }
}
