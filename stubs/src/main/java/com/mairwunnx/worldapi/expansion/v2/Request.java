// Stand-in for WorldAPI (no registry serves it): only what Allay calls.
package com.mairwunnx.worldapi.expansion.v2;

public interface Request {
    <T> T get(Param<T> param);

    boolean anonymous();

    boolean can(Permission permission);
}
