// Stand-in for WorldAPI (no registry serves it): only what Allay calls.
package com.mairwunnx.worldapi.expansion.v2;

public final class Param<T> {
    private final String name;
    private final String description;
    private final Class<T> type;
    private final int min;
    private final int max;
    private final T fallback;

    Param(String name, String description, Class<T> type, int min, int max, T fallback) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.min = min;
        this.max = max;
        this.fallback = fallback;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public Class<T> type() {
        return type;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    public T fallback() {
        return fallback;
    }
}
