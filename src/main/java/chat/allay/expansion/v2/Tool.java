package chat.allay.expansion.v2;

import chat.allay.expansion.Asker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * One tool of an {@link Expansion}, declared with {@code tool(…)} or {@code toolLater(…)} and
 * tuned with the fluent setters below while the expansion is built.
 *
 * @param <T> what the handler returns
 */
public final class Tool<T> {
    /** Who may call it; mapped by name onto the v1 access. */
    public enum Access { READ, OWN, OPERATOR }

    /** Answers a call directly. */
    @FunctionalInterface
    public interface Handler<T> { T run(Call call) throws Exception; }

    /** Answers a call with a stage that completes with the result. */
    @FunctionalInterface
    public interface LaterHandler<T> { CompletionStage<T> run(Call call) throws Exception; }

    private final Expansion owner;
    private final String name;
    private final String description;
    private final Handler<T> handler;
    private final LaterHandler<T> later;

    /** Keyed by Arg, which doesn't override equals, so by identity. */
    private final List<Arg<?>> args = new ArrayList<>();
    private final Set<Arg<?>> required = new HashSet<>();
    private final Map<Arg<?>, Object> fallbacks = new HashMap<>();
    private Access access = Access.READ;
    private String permission;
    private boolean inPublic;
    private Predicate<Asker> offered;
    private BiFunction<T, Asker, String> summary;

    Tool(Expansion owner, String name, String description, Handler<T> handler, LaterHandler<T> later) {
        // The same rule the registry applies to a tool's name.
        if (name == null || !name.matches("[a-z0-9_]{1,32}"))
            throw new IllegalArgumentException(
                "a tool's name is 1–32 lower-case letters, digits, or underscores: " + name);
        if (handler == null && later == null) throw new IllegalArgumentException(name + " needs a handler");
        this.owner = owner;
        this.name = name;
        this.description = description == null ? "" : description.trim();
        this.handler = handler;
        this.later = later;
    }

    /** Takes these arguments of the expansion, in this order after any taken before. */
    public Tool<T> uses(Arg<?>... args) {
        owner.checkOpen();
        for (Arg<?> arg : args) {
            // Only the expansion's own arguments; a nested group's fields are read through it.
            if (arg == null || arg.owner() != owner)
                throw new IllegalArgumentException(name + " can only use arguments declared on " + owner.id());
            if (!this.args.contains(arg)) this.args.add(arg);
        }
        return this;
    }

    /** Makes these arguments required for this tool, even where the declaration isn't. */
    public Tool<T> require(Arg<?>... args) {
        uses(args);
        required.addAll(List.of(args));
        return this;
    }

    /** The value this tool reads when {@code arg} is left out, in place of the declared one. */
    public <X> Tool<T> orElse(Arg<X> arg, X fallback) {
        uses(arg);
        fallbacks.put(arg, fallback);
        return this;
    }

    public Tool<T> access(Access access) {
        owner.checkOpen();
        this.access = access == null ? Access.READ : access;
        return this;
    }

    /** The permission node a caller needs; null for none. */
    public Tool<T> permission(String permission) {
        owner.checkOpen();
        this.permission = permission;
        return this;
    }

    /** Lets the answer be given in public. */
    public Tool<T> inPublic() {
        owner.checkOpen();
        inPublic = true;
        return this;
    }

    /** Offers the tool only to askers that pass {@code test}. */
    public Tool<T> offeredWhen(Predicate<Asker> test) {
        owner.checkOpen();
        offered = test;
        return this;
    }

    /** The line shown to the asker for a result; null shows none. */
    public Tool<T> summary(BiFunction<T, Asker, String> summary) {
        owner.checkOpen();
        this.summary = summary;
        return this;
    }

    public String name() { return name; }
    public String description() { return description; }
    public List<Arg<?>> args() { return List.copyOf(args); }
    public boolean requires(Arg<?> arg) { return arg.isRequired() || required.contains(arg); }
    public Object fallbackOf(Arg<?> arg) { return fallbacks.containsKey(arg) ? fallbacks.get(arg) : arg.fallback(); }
    public Access access() { return access; }
    public String permission() { return permission; }
    public boolean isInPublic() { return inPublic; }
    public boolean offers(Asker asker) { return offered == null || offered.test(asker); }
    public LaterHandler<T> later() { return later; }
    public Handler<T> handler() { return handler; }

    /** The summary of a handler's value, which the caller holds untyped. */
    @SuppressWarnings("unchecked")
    public String summarize(Object value, Asker asker) {
        return summary == null ? null : summary.apply((T) value, asker);
    }
}
