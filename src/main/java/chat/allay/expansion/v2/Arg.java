package chat.allay.expansion.v2;

import chat.allay.expansion.Schema;
import chat.allay.expansion.ToolException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One declared field of an argument group: type, description, required, default, and bounds in
 * one statement. {@link ArgGroup#schema} derives the provider schema; {@link ArgGroup#read}
 * validates and clamps what arrived.
 *
 * @param <T> the handler-side type: String, Boolean, Integer, Double, {@code List<String>},
 *            an enum, {@code List<Values>} (objects), or {@link Values} (an object)
 */
public final class Arg<T> {
    /** What an argument holds: five provider types (integral split from decimal), a choice
     *  the model picks from, a list of strings, and two object shapes. */
    public enum Kind { STRING, INTEGER, NUMBER, FLAG, CHOICE, STRINGS, GROUP, GROUPS }

    private final ArgGroup owner;
    private final String name;
    private final String description;
    private final Kind kind;

    /** The enum type for {@link Kind#CHOICE}; unused otherwise. */
    private final Class<?> type;
    /** Numeric bounds for INTEGER and NUMBER; out-of-range input is clamped. */
    private final double min, max;
    /** Characters kept for STRING, items kept for STRINGS/GROUPS; 0 leaves it unbounded. */
    private final int limit;
    /** The fields of a GROUP or GROUPS. */
    private final ArgGroup fields;

    private boolean required;
    private T fallback;

    Arg(ArgGroup owner, String name, String description, Kind kind, Class<?> type,
        double min, double max, int limit, ArgGroup fields) {
        // 1–32 characters, starting with a lower-case letter.
        if (name == null || !name.matches("[a-z][a-z0-9_]{0,31}"))
            throw new IllegalArgumentException(
                "an argument's name is lower-case letters, digits, and underscores: " + name);
        this.owner = owner;
        this.name = name;
        this.description = description == null ? "" : description.trim();
        this.kind = kind;
        this.type = type;
        this.min = min;
        this.max = max;
        this.limit = limit;
        this.fields = fields;
    }

    /** Marks the argument as required. */
    public Arg<T> required() { owner.checkOpen(); required = true; return this; }

    /** Used when the caller leaves it out or sends null. */
    public Arg<T> orElse(T fallback) { owner.checkOpen(); this.fallback = fallback; return this; }

    public ArgGroup owner() { return owner; }
    public String name() { return name; }
    public String description() { return description; }
    public Kind kind() { return kind; }
    public boolean isRequired() { return required; }
    public T fallback() { return fallback; }
    public ArgGroup fields() { return fields; }

    /** Reads with the declared requirement and fallback. */
    @SuppressWarnings("unchecked")
    T read(Object raw) throws ToolException {
        return read(raw, required, fallback);
    }

    /** Validates {@code raw} against the passed requirement, so an effective-required tool
     *  enforces the same rule the provider schema just advertised. */
    @SuppressWarnings("unchecked")
    T read(Object raw, boolean required, Object fallback) throws ToolException {
        // A blank string counts as absent, so it fails a required check or takes the fallback.
        if (raw instanceof String s && s.isBlank()) raw = null;
        if (raw == null) {
            if (required) throw new ToolException(name + " is required");
            // The fallback is returned as is, without the type check or clamping below.
            return (T) fallback;
        }
        return (T) switch (kind) {
            case STRING -> {
                if (!(raw instanceof String text)) throw new ToolException(name + " must be a string");
                text = text.trim();
                // Trimmed before cutting. With limit 5, "  abcdefg " gives "abcde"; limit 0 keeps
                // all.
                yield limit > 0 && text.length() > limit ? text.substring(0, limit) : text;
            }
            case INTEGER -> {
                // Clamped as a long before narrowing, so a huge count doesn't wrap around.
                var number = number(raw, "a whole number").longValue();
                yield (int) Math.max(min, Math.min(max, number));
            }
            case NUMBER -> Math.max(min, Math.min(max, number(raw, "a number").doubleValue()));
            case FLAG -> {
                if (raw instanceof Boolean b) yield b;
                // Only "true" and "false", in any case, are accepted as strings; "yes" or "1" are
                // rejected.
                if (raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")))
                    yield Boolean.parseBoolean(s);
                throw new ToolException(name + " must be true or false");
            }
            case CHOICE -> {
                // Non-string input is compared through String.valueOf; the match ignores case.
                String given = String.valueOf(raw).trim();
                yield Arrays.stream(type.getEnumConstants())
                    .filter(value -> ((Enum<?>) value).name().equalsIgnoreCase(given))
                    .findFirst()
                    .orElseThrow(() -> new ToolException(
                        name + " must be one of " + String.join(", ", choices())));
            }
            case STRINGS -> {
                List<String> out = new ArrayList<>();
                for (Object item : list(raw))
                    if (item instanceof String s && !s.isBlank() && out.size() < limit) out.add(s.trim());
                yield List.copyOf(out);
            }
            // Nested errors carry the path, e.g. "home.x is required". Inner arguments use their
            // own declared required and fallback.
            case GROUP -> fields.read(map(raw), name + ".");
            case GROUPS -> {
                List<Values> out = new ArrayList<>();
                List<?> items = list(raw);
                // Items past the limit aren't read at all, so their errors never surface. An
                // error's path names the index, e.g. "stops[2].x".
                for (int i = 0; i < items.size() && out.size() < limit; i++)
                    out.add(fields.read(map(items.get(i)), name + "[" + i + "]."));
                yield List.copyOf(out);
            }
        };
    }

    /** CHOICE's accepted strings, lower-cased as they are sent, empty otherwise. */
    public List<String> choices() {
        return kind != Kind.CHOICE ? List.of()
            : Arrays.stream(type.getEnumConstants())
                .map(value -> ((Enum<?>) value).name().toLowerCase(Locale.ROOT))
                .toList();
    }

    void addTo(Schema schema) { addTo(schema, required); }

    /** With the per-call required, for a schema one read will enforce. */
    void addTo(Schema schema, boolean required) {
        switch (kind) {
            case STRING -> {
                if (limit > 0) schema.string(name, description, required, limit);
                else schema.string(name, description, required);
            }
            // These bounds were ints when declared, so the long casts are exact.
            case INTEGER -> schema.integer(name, description, required, (long) min, (long) max);
            case NUMBER -> schema.number(name, description, required, min, max);
            case FLAG -> schema.bool(name, description, required);
            case CHOICE -> schema.choice(name, description, required, choices().toArray(String[]::new));
            case STRINGS -> schema.strings(name, description, required, limit);
            case GROUP -> schema.object(name, description, required, fields.schema());
            case GROUPS -> schema.objects(name, description, required, limit, fields.schema());
        }
    }

    private Number number(Object raw, String what) throws ToolException {
        if (raw instanceof Number number) return number;
        if (raw instanceof String text) {
            // Strings are parsed as doubles, so " 7 " and "2.5" both pass; anything unparseable
            // falls through to the error.
            try { return Double.parseDouble(text.trim()); } catch (NumberFormatException ignored) {}
        }
        throw new ToolException(name + " must be " + what);
    }

    private List<?> list(Object raw) throws ToolException {
        if (raw instanceof List<?> list) return list;
        throw new ToolException(name + " must be a list");
    }

    private Map<?, ?> map(Object raw) throws ToolException {
        if (raw instanceof Map<?, ?> map) return map;
        throw new ToolException(name + " must be an object");
    }
}
