// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.block;

import org.bukkit.profile.PlayerProfile;

public interface Skull extends BlockState {
    void setOwnerProfile(PlayerProfile profile);
}
