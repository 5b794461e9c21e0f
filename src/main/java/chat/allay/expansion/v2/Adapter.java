/*
 * Wraps a declared expansion so Allay's host API can list and run its tools. The constructor wraps
 * each tool in a ToolAdapter once. On a call, run reads the raw arguments through ArgGroup.read
 * with the tool's own required and fallback rules, hands the handler a Session, and passes the
 * handler's value to Output. Output turns records, maps, lists, enums and player references into
 * JSON-shaped data and leaves out players the caller is hidden from. For a tool built with
 * toolLater, the stage it returns is wrapped so the same conversion runs when that stage
 * completes.
 */
package chat.allay.expansion.v2;

import chat.allay.expansion.AllayExpansion;
import chat.allay.expansion.AllayTool;
import chat.allay.expansion.Asker;
import chat.allay.expansion.ItemInfo;
import chat.allay.expansion.Schema;
import chat.allay.expansion.ToolCall;
import chat.allay.expansion.ToolException;
import chat.allay.expansion.ToolResult;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/** Presents an {@link Expansion} to Allay as an {@link AllayExpansion}. */
final class Adapter implements AllayExpansion {
    private final Expansion expansion;
    private final List<AllayTool> tools;

    Adapter(Expansion expansion) {
        this.expansion = expansion;
        // Expansion.register builds the adapter only after freeze(), so the tool list can no
        // longer change and is wrapped here just once.
        tools = expansion.tools().stream().<AllayTool>map(ToolAdapter::new).toList();
    }

    @Override public String id() { return expansion.id(); }
    /**
     * The expansion API version this adapter speaks, fixed whatever the wrapped expansion reports.
     */
    @Override public String requiresApi() { return "2.0.0"; }
    @Override public String name() { return expansion.name(); }
    @Override public String version() { return expansion.version(); }
    @Override public List<AllayTool> tools() { return tools; }
    @Override public List<ItemInfo> items() { return expansion.items(); }
    @Override public String promptExpansion() { return expansion.prompt(); }

    private record ToolAdapter(Tool<?> tool) implements AllayTool {
        @Override public String name() { return tool.name(); }
        @Override public String description() { return tool.description(); }
        /**
         * Rebuilt on each request, with tool::requires deciding each argument's required flag. run
         * enforces the same predicate, so the advertised schema and the validation agree.
         */
        @Override public Schema parameters() { return ArgGroup.schema(tool.args(), tool::requires); }
        /**
         * Maps by constant name; Enum.valueOf throws IllegalArgumentException if the host enum has
         * no constant of the same name.
         */
        @Override public Access access() { return Access.valueOf(tool.access().name()); }
        @Override public String permission() { return tool.permission(); }
        @Override public boolean inPublic() { return tool.isInPublic(); }

        @Override public boolean offeredTo(Asker asker) { return tool.offers(asker); }

        @Override public ToolResult run(ToolCall raw) throws ToolException {
            try {
                // Reads the top-level argument map with an empty path prefix, so errors name the
                // bare argument. The tool's requires and fallbackOf are used in place of each
                // Arg's own declared values.
                Values values = ArgGroup.read(
                    tool.args(), raw.args().asMap(), "", tool::requires, tool::fallbackOf);
                Session call = new Session(raw, values);
                // Expansion.tool and toolLater each pass null for the other handler, so exactly
                // one of later and handler is set.
                if (tool.later() != null) {
                    CompletionStage<?> stage = tool.later().run(call);
                    // A null stage becomes a tool error instead of a NullPointerException from
                    // thenApply.
                    if (stage == null) throw new ToolException(tool.name() + " returned nothing");
                    return ToolResult.later(stage.thenApply(value -> result(value, call)));
                }
                return result(tool.handler().run(call), call);
            } catch (ToolException | RuntimeException error) {
                // Tool errors and runtime exceptions pass through unchanged; only linkage errors
                // and checked exceptions are translated below.
                throw error;
            } catch (LinkageError error) {
                // The tool references something this Allay build lacks.
                throw new ToolException(
                    "this server's Allay is too old for this tool; an admin should update Allay");
            } catch (Exception error) {
                // A checked exception from the handler is rethrown unchecked, keeping its message
                // and cause.
                throw new IllegalStateException(error.getMessage(), error);
            }
        }

        private ToolResult result(Object value, Session call) {
            // A hidden player returned at top level comes back from Output.of as null.
            Object out = Output.of(value, call.raw);
            ToolResult result;
            // A map keeps its key order with keys turned to strings, and a String becomes a text
            // result. Anything else, null and lists included, goes under a "result" key. For
            // example, List.of(1, 2) gives {"result": [1, 2]}.
            if (out instanceof Map<?, ?> map) {
                Map<String, Object> data = new LinkedHashMap<>();
                map.forEach((key, item) -> data.put(String.valueOf(key), item));
                result = ToolResult.of(data);
            } else if (out instanceof String text) {
                result = ToolResult.text(text);
            } else {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("result", out);
                result = ToolResult.of(data);
            }
            // summarize receives the handler's unconverted value, not the JSON-shaped one; a null
            // summary leaves the result without one.
            String summary = tool.summarize(value, call.asker());
            return summary == null ? result : result.summary(summary);
        }
    }

    /** One call's concrete view, giving {@link Output} the ToolCall under values and the asker on demand. */
    private static final class Session implements Call {
        private final ToolCall raw;
        private final Values values;

        Session(ToolCall raw, Values values) {
            this.raw = raw;
            this.values = values;
        }

        @Override public <T> T get(Arg<T> arg) { return values.get(arg); }
        @Override public Asker asker() { return raw.asker(); }

        /**
         * A null from unwrap means the asker isn't of that type, and it is reported as a
         * ToolException.
         */
        @Override public <P> P player(Class<P> type) throws ToolException {
            P player = raw.asker().unwrap(type);
            if (player == null) throw new ToolException("the asker isn't a player in the world");
            return player;
        }

        @Override public boolean isPublic() { return raw.isPublic(); }
        @Override public boolean askx() { return raw.mode() == ToolCall.Mode.ASKX; }
        @Override public boolean canSee(UUID player) { return raw.canSee(player); }
    }

    /** Converts a handler's typed result to JSON-shaped values: snake_case keys, names in
     *  place of {@link PlayerRef}s, and nothing the caller isn't empowered to learn. */
    static final class Output {
        /**
         * A sentinel distinct from null, so containers can tell a hidden player from a plain null.
         * Lists drop hidden entries, records and maps store them as null, and lists keep plain
         * nulls.
         */
        private static final Object HIDDEN = new Object();

        private Output() {}

        static Object of(Object value, ToolCall call) {
            Object out = convert(value, call, 0);
            return out == HIDDEN ? null : out;
        }

        private static Object convert(Object value, ToolCall call, int depth) {
            // Nesting deeper than 32 levels yields null, which also ends recursion through
            // self-referencing containers.
            if (value == null || depth > 32) return null;
            if (value instanceof PlayerRef player) {
                // A player the caller can't see is not learnable from this reply.
                return call.hides(player.uuid()) ? HIDDEN : call.nameOf(player.uuid(), player.name());
            }
            if (value instanceof String || value instanceof Boolean || value instanceof Number) return value;
            // GOLD_INGOT becomes "gold_ingot".
            if (value instanceof Enum<?> constant) return constant.name().toLowerCase(Locale.ROOT);
            if (value instanceof UUID || value instanceof TemporalAccessor || value instanceof Character) {
                return value.toString();
            }
            if (value instanceof Record record) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (RecordComponent component : record.getClass().getRecordComponents()) {
                    Object item;
                    try {
                        // The record class itself may not be public.
                        Method accessor = component.getAccessor();
                        // Needed to read components of a non-public record; a reflective failure
                        // is rethrown unchecked, naming the component and the class.
                        accessor.setAccessible(true);
                        item = accessor.invoke(record);
                    } catch (ReflectiveOperationException error) {
                        throw new IllegalStateException(
                            "can't read " + component.getName() + " of " + record.getClass().getName(), error);
                    }
                    Object converted = convert(item, call, depth + 1);
                    // Component names become snake_case keys, and a hidden player stays as a null
                    // entry so the key still appears.
                    out.put(snake(component.getName()), converted == HIDDEN ? null : converted);
                }
                return out;
            }
            if (value instanceof Map<?, ?> map) {
                Map<String, Object> out = new LinkedHashMap<>();
                map.forEach((key, item) -> {
                    Object converted = convert(item, call, depth + 1);
                    // Map keys are only turned into strings, not snake-cased.
                    out.put(String.valueOf(key), converted == HIDDEN ? null : converted);
                });
                return out;
            }
            if (value instanceof Iterable<?> items) {
                List<Object> out = new ArrayList<>();
                for (Object item : items) {
                    Object converted = convert(item, call, depth + 1);
                    // A hidden player is removed, so the list shrinks instead of keeping a null
                    // slot.
                    if (converted != HIDDEN) out.add(converted);
                }
                return out;
            }
            // An array is handled as a list at the same depth, so it uses no extra nesting level.
            // Primitive arrays aren't Object[] and fall through to toString.
            if (value instanceof Object[] items) return convert(Arrays.asList(items), call, depth);
            return value.toString();
        }

        /** {@code firstReceived} → {@code first_received}. */
        static String snake(String name) {
            // Leaves room for four underscores; the builder grows past that if needed.
            StringBuilder out = new StringBuilder(name.length() + 4);
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isUpperCase(c)) {
                    // A leading capital gets no underscore, and every later capital gets its own.
                    // "URLPath" traces as u, _r, _l, _p, a, t, h, giving "u_r_l_path".
                    if (i > 0) out.append('_');
                    out.append(Character.toLowerCase(c));
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }
}
