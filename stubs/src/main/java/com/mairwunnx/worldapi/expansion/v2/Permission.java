// Stand-in for WorldAPI (no registry serves it): only what Allay calls.
package com.mairwunnx.worldapi.expansion.v2;

public enum Permission { PLAYERS_PRIVATE }
