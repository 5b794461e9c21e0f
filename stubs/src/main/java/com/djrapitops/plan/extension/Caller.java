// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension;

public interface Caller {
}
