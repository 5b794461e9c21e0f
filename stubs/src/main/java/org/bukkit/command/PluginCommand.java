// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command from a plugin's plugin.yml, run by the plugin itself. */
public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owner;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || !testPermissionSilent(sender)) return false;
        return owner.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return owner.onTabComplete(sender, this, alias, args);
    }

    @Override public Plugin getPlugin() { return owner; }
}
