// Stand-in for WorldAPI (no registry serves it): only what Allay calls.
package com.mairwunnx.worldapi.expansion.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Resource {
    private final String path;
    private final String description;
    private final Handler handler;
    private final List<Param<?>> query = new ArrayList<>();
    private boolean open;
    private Class<?> returns;

    Resource(String path, String description, Handler handler) {
        this.path = path;
        this.description = description;
        this.handler = handler;
    }

    public Resource publicly() {
        open = true;
        return this;
    }

    public Resource query(Param<?>... params) {
        query.addAll(List.of(params));
        return this;
    }

    public Resource returns(Class<?> type) {
        returns = type;
        return this;
    }

    public String path() {
        return path;
    }

    public String description() {
        return description;
    }

    public Handler handler() {
        return handler;
    }

    public List<Param<?>> query() {
        return Collections.unmodifiableList(query);
    }

    public boolean isPublic() {
        return open;
    }

    public Class<?> returnType() {
        return returns;
    }

    @FunctionalInterface
    public interface Handler {
        Object handle(Request request) throws Exception;
    }
}
