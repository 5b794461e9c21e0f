package chat.allay.expansion.v2;

import java.util.UUID;

/**
 * A player by UUID and name; a missing name becomes empty.
 */
public record PlayerRef(UUID uuid, String name) {
    public PlayerRef {
        if (uuid == null) throw new IllegalArgumentException("A player needs a UUID");
        // Normalized here so name() is never null.
        if (name == null) name = "";
    }
}
