// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
