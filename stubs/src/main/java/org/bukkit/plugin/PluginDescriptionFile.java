// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.plugin;

import java.util.List;

/** What a plugin's plugin.yml says of it. */
public final class PluginDescriptionFile {
    private final String name, version, main, description;
    private final List<String> softDepend;

    public PluginDescriptionFile(String name, String version, String main, String description, List<String> softDepend) {
        this.name = name; this.version = version; this.main = main; this.description = description;
        this.softDepend = softDepend == null ? List.of() : List.copyOf(softDepend);
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public List<String> getSoftDepend() { return softDepend; }
    public String getFullName() { return name + " v" + version; }
}
