// Stand-in for Plan (no registry serves it): only what Allay calls.
// Plan installs the service when it enables; without it getInstance() throws.
package com.djrapitops.plan.extension;

import java.util.Optional;

public abstract class ExtensionService {
    private static volatile ExtensionService instance;

    public static ExtensionService getInstance() {
        ExtensionService service = instance;
        if (service == null) throw new IllegalStateException("Plan is not enabled");
        return service;
    }

    public static void install(ExtensionService service) {
        instance = service;
    }

    public abstract Optional<Caller> register(DataExtension extension);

    public abstract void unregister(DataExtension extension);
}
