// Stand-in for Paper's API (no registry serves it): only what Allay calls.
package io.papermc.paper.datapack;

public enum DatapackSource { BUILT_IN, FEATURE, WORLD, SERVER }
