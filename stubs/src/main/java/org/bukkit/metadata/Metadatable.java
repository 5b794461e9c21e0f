// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.metadata;

import java.util.List;
import org.bukkit.plugin.Plugin;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);
    boolean hasMetadata(String key);
    void setMetadata(String key, MetadataValue value);
    void removeMetadata(String key, Plugin owner);
}
