// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    Plugin getOwningPlugin();

    default boolean asBoolean() {
        Object v = value();
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.intValue() != 0;
        return v instanceof String s && Boolean.parseBoolean(s);
    }

    default String asString() {
        Object v = value();
        return v == null ? "" : v.toString();
    }
}
