// Stand-in for Plan (no registry serves it): only what Allay calls.
// Plan installs the service when it enables; without it getInstance() throws.
package com.djrapitops.plan.capability;

public abstract class CapabilityService {
    private static volatile CapabilityService instance;

    public static CapabilityService getInstance() {
        CapabilityService service = instance;
        if (service == null) throw new IllegalStateException("Plan is not enabled");
        return service;
    }

    public static void install(CapabilityService service) {
        instance = service;
    }

    public abstract boolean hasCapability(String name);
}
