// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.advancement;

import java.util.List;

public interface AdvancementRequirements {
    List<AdvancementRequirement> getRequirements();
}
