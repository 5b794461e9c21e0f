// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    String getName();
    Server getServer();
    void sendMessage(String message);
    void sendMessage(String... messages);
    Spigot spigot();

    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
