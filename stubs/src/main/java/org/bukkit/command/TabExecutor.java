// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
