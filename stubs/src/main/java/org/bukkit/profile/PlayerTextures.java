// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();
    void setSkin(URL skin);
}
