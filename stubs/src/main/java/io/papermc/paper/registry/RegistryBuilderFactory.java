// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
