package com.example.stacks;

import org.bukkit.plugin.java.JavaPlugin;

/** The example's plugin: it needs no code, since Allay finds {@link Stacks} in its jar when it enables. */
public final class StacksPlugin extends JavaPlugin {
}
