// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension;

import java.util.UUID;

public interface Caller {
    void updatePlayerData(UUID playerUUID, String playerName);

    void updateServerData();
}
