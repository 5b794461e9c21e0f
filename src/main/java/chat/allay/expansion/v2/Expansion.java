package chat.allay.expansion.v2;

import chat.allay.expansion.AllayExpansions;
import chat.allay.expansion.ItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for every expansion: {@code new MyExpansion().register()}; {@link #unregister}
 * takes it away.
 */
public abstract class Expansion extends ArgGroup {
    private final String id;
    private final String name;
    private final List<Tool<?>> tools = new ArrayList<>();

    protected Expansion(String id) {
        this(id, id);
    }

    protected Expansion(String id, String name) {
        // 1–24 characters; unlike an argument name, it may start with a digit or underscore.
        if (id == null || !id.matches("[a-z0-9_]{1,24}"))
            throw new IllegalArgumentException(
                "an expansion's id is 1–24 lower-case letters, digits, or underscores: " + id);
        this.id = id;
        // A missing or blank name falls back to the id.
        this.name = name == null || name.isBlank() ? id : name.trim();
    }

    public final String id() { return id; }

    /** The people-facing name; the id when none was given. */
    public final String name() { return name; }

    /** The expansion's version; empty by default. */
    public String version() { return ""; }

    /** Text added to the prompt; {@code null} adds nothing. */
    public String prompt() { return null; }

    /** Items this expansion provides; none by default. */
    public List<ItemInfo> items() { return List.of(); }

    /** Every tool this expansion offers, in the order they were declared. */
    public final List<Tool<?>> tools() { return List.copyOf(tools); }

    /** Declares a tool whose handler returns its result directly. */
    protected final <T> Tool<T> tool(String name, String description, Tool.Handler<T> handler) {
        return add(new Tool<>(this, name, description, handler, null));
    }

    /** Declares a tool whose handler returns a stage that completes with the result. */
    protected final <T> Tool<T> toolLater(String name, String description, Tool.LaterHandler<T> handler) {
        return add(new Tool<>(this, name, description, null, handler));
    }

    private <T> Tool<T> add(Tool<T> tool) {
        checkOpen();
        // The 33rd declaration throws.
        if (tools.size() >= 32)
            throw new IllegalArgumentException(id + " has more than 32 tools");
        if (tools.stream().anyMatch(it -> it.name().equals(tool.name())))
            throw new IllegalArgumentException(id + " declares the tool " + tool.name() + " twice");
        tools.add(tool);
        return tool;
    }

    /** Freezes the declarations and registers the expansion with Allay. */
    public final void register() {
        // Frozen before the Adapter is built, so the tools and arguments it wraps can't change.
        // Any later declaration throws IllegalStateException.
        freeze();
        // Each call registers a new Adapter for this expansion.
        AllayExpansions.register(new Adapter(this));
    }

    /** Withdraws the expansion again. */
    public final void unregister() {
        // Goes by id only and doesn't unfreeze, so the expansion can't gain declarations
        // afterward.
        AllayExpansions.unregister(id);
    }

    /** Whether Allay's expansion API is available. */
    public static boolean available() {
        return AllayExpansions.available();
    }
}
