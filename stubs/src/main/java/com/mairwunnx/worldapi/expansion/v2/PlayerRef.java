// Stand-in for WorldAPI (no registry serves it): only what Allay calls.
package com.mairwunnx.worldapi.expansion.v2;

import java.util.UUID;

public record PlayerRef(UUID uuid, String name) {
}
