/*
 * Collects argument declarations, in order, made through the protected factory methods while the
 * group is open. schema renders them for the provider, and read validates a sent map into a Values
 * lookup. Both accept a required predicate, and read also accepts a fallback function, so a tool
 * can override the declared rules while its schema and its validation still agree. freeze closes
 * this group and its nested groups. The factories, Arg.required and Arg.orElse all go through
 * checkOpen, so every declaration must be finished before Expansion.register.
 */
package chat.allay.expansion.v2;

import chat.allay.expansion.Schema;
import chat.allay.expansion.ToolException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The typed inputs declared with {@link Arg}: one statement gives the provider schema for
 * discovery and validation for the call.
 */
public abstract class ArgGroup {
    /**
     * Declaration order is the order in which schema and read visit the arguments.
     */
    private final List<Arg<?>> args = new ArrayList<>();
    /**
     * volatile, so a freeze on one thread is seen by checkOpen on another.
     */
    private volatile boolean frozen;

    protected ArgGroup() {}

    /** The declared arguments, in order. */
    public final List<Arg<?>> args() { return List.copyOf(args); }

    protected final Arg<String> string(String name, String description) {
        return add(new Arg<>(this, name, description, Arg.Kind.STRING, String.class, 0, 0, 0, null));
    }

    protected final Arg<String> string(String name, String description, int maxLength) {
        // Only this overload checks a bound; the unbounded overload passes 0, which Arg treats as
        // no limit.
        if (maxLength < 1) throw new IllegalArgumentException(name + " needs a maxLength of 1 or more");
        return add(new Arg<>(this, name, description, Arg.Kind.STRING, String.class, 0, 0, maxLength, null));
    }

    protected final Arg<Integer> integer(String name, String description, int min, int max) {
        // min may equal max, which fixes the value: integer("n", "", 5, 5) clamps every input to
        // 5.
        if (min > max) throw new IllegalArgumentException(name + " needs min ≤ max");
        return add(new Arg<>(this, name, description, Arg.Kind.INTEGER, Integer.class, min, max, 0, null));
    }

    protected final Arg<Double> number(String name, String description, double min, double max) {
        if (min > max) throw new IllegalArgumentException(name + " needs min ≤ max");
        return add(new Arg<>(this, name, description, Arg.Kind.NUMBER, Double.class, min, max, 0, null));
    }

    protected final Arg<Boolean> flag(String name, String description) {
        return add(new Arg<>(this, name, description, Arg.Kind.FLAG, Boolean.class, 0, 0, 0, null));
    }

    protected final <E extends Enum<E>> Arg<E> choice(String name, String description, Class<E> type) {
        // An enum without constants would give CHOICE nothing to accept.
        if (type == null || type.getEnumConstants().length == 0)
            throw new IllegalArgumentException(name + " needs an enum with constants");
        return add(new Arg<>(this, name, description, Arg.Kind.CHOICE, type, 0, 0, 0, null));
    }

    protected final Arg<List<String>> strings(String name, String description, int maxItems) {
        if (maxItems < 1) throw new IllegalArgumentException(name + " needs maxItems of 1 or more");
        return add(new Arg<>(this, name, description, Arg.Kind.STRINGS, List.class, 0, 0, maxItems, null));
    }

    /** One structured value of these fields. */
    protected final Arg<Values> group(String name, String description, ArgGroup fields) {
        return add(new Arg<>(this, name, description, Arg.Kind.GROUP, Values.class, 0, 0, 0, nested(name, fields)));
    }

    /** Up to {@code maxItems} structured values of these fields; a surplus is truncated. */
    protected final Arg<List<Values>> groups(String name, String description, int maxItems, ArgGroup fields) {
        if (maxItems < 1) throw new IllegalArgumentException(name + " needs maxItems of 1 or more");
        return add(new Arg<>(this, name, description, Arg.Kind.GROUPS, List.class, 0, 0, maxItems,
            nested(name, fields)));
    }

    private ArgGroup nested(String name, ArgGroup fields) {
        // A group can't nest itself or an Expansion.
        if (fields == null || fields == this || fields instanceof chat.allay.expansion.v2.Expansion)
            throw new IllegalArgumentException(name + " needs an ArgGroup of its own fields");
        // The nested group must declare its fields before it is passed in, since an empty one is
        // refused here.
        if (fields.args.isEmpty())
            throw new IllegalArgumentException(name + "'s fields declare no argument");
        return fields;
    }

    private <T> Arg<T> add(Arg<T> arg) {
        checkOpen();
        // Names must be unique within a group because read looks each argument up in the sent map
        // by its name.
        if (args.stream().anyMatch(it -> it.name().equals(arg.name())))
            throw new IllegalArgumentException("the argument " + arg.name() + " is declared twice");
        args.add(arg);
        return arg;
    }

    /** The declared arguments as the provider renders them. */
    Schema schema() { return schema(args); }

    static Schema schema(List<Arg<?>> args) { return schema(args, Arg::isRequired); }

    /** {@link Arg#isRequired} says what the declaration asks; the tool's predicate says what
     *  must hold for the caller, and the schema must say the same. */
    static Schema schema(List<Arg<?>> args, Predicate<Arg<?>> required) {
        Schema schema = Schema.arguments();
        // Each argument is rendered with the per-tool required flag, not its declared one.
        args.forEach(arg -> arg.addTo(schema, required.test(arg)));
        return schema;
    }

    /** Validates {@code sent} against the declared arguments; errors name the path. */
    Values read(Map<?, ?> sent, String prefix) throws ToolException {
        return read(args, sent, prefix);
    }

    static Values read(List<Arg<?>> args, Map<?, ?> sent, String prefix) throws ToolException {
        return read(args, sent, prefix, Arg::isRequired, Arg::fallback);
    }

    static Values read(List<Arg<?>> args, Map<?, ?> sent, String prefix,
                       Predicate<Arg<?>> required, Function<Arg<?>, Object> fallback) throws ToolException {
        // Arg defines no equals, so this map is keyed by Arg identity. An Arg from another group
        // is not found, and Read.get throws for it.
        Map<Arg<?>, Object> values = new java.util.HashMap<>();
        for (Arg<?> arg : args) {
            try {
                // An absent name gives null from sent.get, which Arg.read turns into the fallback
                // or a required error.
                values.put(arg, arg.read(sent.get(arg.name()), required.test(arg), fallback.apply(arg)));
            } catch (ToolException error) {
                // Nested reads pass "name." or "name[i]." as the prefix, so errors carry their
                // path. With a missing required count in the third entry of items, the inner read
                // throws "count is required" and prefixes it to "items[2].count is required". The
                // top-level call adds its empty prefix. Only the message is kept, not the original
                // exception.
                throw new ToolException(prefix + error.getMessage());
            }
        }
        return new Read(values);
    }

    /** Closes declaration, here and in the nested groups. */
    void freeze() {
        frozen = true;
        // A nested group shared by several arguments is frozen more than once, which only sets the
        // flag again.
        args.stream().map(Arg::fields).filter(it -> it != null && it != this)
            .forEach(ArgGroup::freeze);
    }

    void checkOpen() {
        if (frozen) throw new IllegalStateException(
            "the expansion is registered: declare everything while it's built");
    }

    private record Read(Map<Arg<?>, Object> values) implements Values {
        @SuppressWarnings("unchecked")
        @Override public <T> T get(Arg<T> arg) {
            // Stored nulls are present keys, so only an Arg that was never read here throws. This
            // keeps an absent value apart from an undeclared argument.
            if (!values.containsKey(arg)) throw new IllegalStateException(
                "the tool doesn't declare the argument " + (arg == null ? "null" : arg.name()));
            return (T) values.get(arg);
        }
    }
}
