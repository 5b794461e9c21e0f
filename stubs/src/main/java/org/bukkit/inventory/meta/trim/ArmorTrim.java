// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

public class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) { this.material = material; this.pattern = pattern; }

    public TrimMaterial getMaterial() { return material; }
    public TrimPattern getPattern() { return pattern; }

    @Override public boolean equals(Object o) { return o instanceof ArmorTrim t && t.material.equals(material) && t.pattern.equals(pattern); }
    @Override public int hashCode() { return Objects.hash(material, pattern); }
}
