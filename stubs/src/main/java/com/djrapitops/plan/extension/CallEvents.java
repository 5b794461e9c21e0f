// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension;

public enum CallEvents { MANUAL, PLAYER_JOIN, PLAYER_LEAVE, SERVER_EXTENSION_REGISTER, SERVER_PERIODICAL }
