// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.datapack;

import net.kyori.adventure.text.Component;

/**
 * Value class here; Paper's Datapack is a server-implemented interface.
 */
public final class Datapack {
    private final String name;
    private final DatapackSource source;
    private final Component description;

    public Datapack(String name, DatapackSource source, Component description) {
        this.name = name;
        this.source = source;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public DatapackSource getSource() {
        return source;
    }

    public Component getDescription() {
        return description;
    }
}
