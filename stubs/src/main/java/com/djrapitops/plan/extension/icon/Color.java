// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension.icon;

public enum Color {
    RED, PINK, PURPLE, DEEP_PURPLE, INDIGO, BLUE, LIGHT_BLUE, CYAN, TEAL, GREEN, LIGHT_GREEN, LIME, YELLOW, AMBER,
    ORANGE, DEEP_ORANGE, BROWN, GREY, BLUE_GREY, BLACK, NONE
}
