// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.advancement;

import java.util.Collection;
import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    Collection<String> getCriteria();
    AdvancementRequirements getRequirements();
    AdvancementDisplay getDisplay();
}
