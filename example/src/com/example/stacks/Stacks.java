package com.example.stacks;

import chat.allay.expansion.v2.Arg;
import chat.allay.expansion.v2.Expansion;

/**
 * An example expansion: the tool {@code count} tells how many stacks some items make. Allay offers it to the agent as
 * {@code x_stacks_count}, and registers it when this plugin enables, as META-INF/services lists it.
 */
public final class Stacks extends Expansion {
    private final Arg<Integer> items = integer("items", "How many items", 0, 1_000_000).required();
    private final Arg<Integer> size = integer("size", "How many items a stack holds", 1, 64).orElse(64);

    public Stacks() {
        super("stacks", "Stacks");
        tool("count", "Counts the full stacks some items make, and the items left over", call -> {
            int n = call.get(items), per = call.get(size);
            return n + " items are " + n / per + " stacks of " + per + " and " + n % per + " more";
        }).uses(items, size);
    }
}
