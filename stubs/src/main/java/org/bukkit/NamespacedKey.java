// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Bukkit also rejects keys of 256 or more characters; no length limit applies here.
        if (!valid(namespace, false) || !valid(key, true)) throw new IllegalArgumentException("invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    private static boolean valid(String s, boolean path) {
        if (s == null || s.isEmpty()) return false;
        for (char c : s.toCharArray()) {
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || (path && c == '/');
            if (!ok) return false;
        }
        return true;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public static NamespacedKey fromString(String text) {
        // Null or empty input gives null here; Bukkit throws IllegalArgumentException.
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : (colon == 0 ? MINECRAFT : text.substring(0, colon));
        String key = colon < 0 ? text : text.substring(colon + 1);
        if (!valid(namespace, false) || !valid(key, true)) return null;
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
    @Override public String toString() { return namespace + ":" + key; }
}
