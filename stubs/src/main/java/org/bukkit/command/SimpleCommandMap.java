// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Server;

public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) { this.server = server; }

    /** Registers the command under its name and aliases, and under fallbackPrefix:name. */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        boolean named = false;
        for (String label : labels) {
            String l = label.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + l, command);
            if (!knownCommands.containsKey(l)) {
                knownCommands.put(l, command);
                if (label.equals(command.getName())) named = true;
            }
        }
        return named;
    }

    public Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    public Collection<Command> getCommands() { return new LinkedHashSet<>(knownCommands.values()); }

    public Map<String, Command> getKnownCommands() { return knownCommands; }

    /** Runs a command line without its slash; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        Command command = parts[0].isEmpty() ? null : getCommand(parts[0]);
        if (command == null) return false;
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        // The label reaches execute as it was typed, and any exception from execute escapes;
        // Bukkit passes it lower-cased and wraps a failure in a CommandException.
        command.execute(sender, parts[0], args);
        return true;
    }

    public Server getServer() { return server; }
}
