// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.advancement;

import java.util.Collection;
import java.util.Date;

public interface AdvancementProgress {
    Advancement getAdvancement();
    boolean isDone();
    Collection<String> getAwardedCriteria();
    Collection<String> getRemainingCriteria();
    Date getDateAwarded(String criterion);
}
