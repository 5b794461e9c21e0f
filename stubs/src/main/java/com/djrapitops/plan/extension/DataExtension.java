// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension;

public interface DataExtension {
    default CallEvents[] callExtensionMethodsOn() {
        return new CallEvents[]{CallEvents.PLAYER_JOIN, CallEvents.PLAYER_LEAVE, CallEvents.SERVER_EXTENSION_REGISTER, CallEvents.SERVER_PERIODICAL};
    }
}
