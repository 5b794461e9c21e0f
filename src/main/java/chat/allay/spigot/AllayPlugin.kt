package chat.allay.spigot

import chat.allay.core.Allay
import chat.allay.core.Commands
import chat.allay.core.Permissions
import chat.allay.spigot.tools.ToolContext
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.permissions.Permission
import org.bukkit.permissions.PermissionDefault
import org.bukkit.plugin.java.JavaPlugin

/**
 * The plugin as the server loads it: builds the core [Allay] with the Spigot game, starts and stops it, and
 * hands `/ask`, `/askall`, `/askx` and `/allay` to [Commands].
 */
class AllayPlugin : JavaPlugin() {
    private var allay: Allay<ToolContext>? = null
    private var commands: Commands? = null

    override fun onEnable() {
        val platform = BukkitPlatform(this)
        // The game is built by the hub once its services exist, since SpigotGame reads them as it is made.
        val allay = Allay(platform, BukkitVoice) { SpigotGame(this, it) }
        this.allay = allay
        allay.start()
        commands = Commands(allay)
        permissions(allay)
    }

    override fun onDisable() {
        allay?.stop()
        allay = null
        commands = null
    }

    // The command's own name, not the label, so aliases dispatch the same.
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean =
        commands?.run(sender.audience, command.name, args.toList()) ?: false

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<String>): List<String> =
        commands?.complete(sender.audience, command.name, args.toList()) ?: emptyList()

    /**
     * Registers the nodes plugin.yml can't list: the tier nodes named in config.yml. Each gets the default
     * [Permissions.byDefault] gives a player who is not an operator.
     */
    private fun permissions(allay: Allay<ToolContext>) {
        val manager = server.pluginManager
        for (name in Permissions.all(allay.yaml())) {
            if (manager.getPermission(name) != null) continue
            val default = if (Permissions.byDefault(name, false)) PermissionDefault.TRUE else PermissionDefault.OP
            manager.addPermission(Permission(name, default))
        }
    }
}
