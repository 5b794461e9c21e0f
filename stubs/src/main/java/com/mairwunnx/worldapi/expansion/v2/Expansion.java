// Stand-in for WorldAPI (no registry serves it): only what Allay calls.
package com.mairwunnx.worldapi.expansion.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Expansion {
    private static final List<Expansion> REGISTERED = new CopyOnWriteArrayList<>();

    private final String id;
    private final String name;
    private final String description;
    private final List<Resource> resources = new ArrayList<>();

    protected Expansion(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    protected Param<Integer> integer(String name, String description, int min, int max, int fallback) {
        return new Param<>(name, description, Integer.class, min, max, fallback);
    }

    protected Param<PlayerRef> player(String name, String description) {
        return new Param<>(name, description, PlayerRef.class, 0, 0, null);
    }

    protected <E extends Enum<E>> Param<E> choice(String name, String description, Class<E> type, E fallback) {
        return new Param<>(name, description, type, 0, 0, fallback);
    }

    protected Resource resource(String path, String description, Resource.Handler handler) {
        Resource resource = new Resource(path, description, handler);
        resources.add(resource);
        return resource;
    }

    // Registering an id again replaces the earlier expansion.
    public void register() {
        REGISTERED.removeIf(e -> e.id.equals(id));
        REGISTERED.add(this);
    }

    public void unregister() {
        REGISTERED.remove(this);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public List<Resource> resources() {
        return Collections.unmodifiableList(resources);
    }

    public static List<Expansion> registered() {
        return List.copyOf(REGISTERED);
    }
}
