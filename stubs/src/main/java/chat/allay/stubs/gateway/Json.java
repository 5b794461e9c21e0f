// Part of the gateway stand-in (chat.allay.stubs.gateway): JSON through Gson.
// Objects are maps, arrays lists, numbers Long or Double.
package chat.allay.stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

import java.util.Map;

/** Reads and writes JSON text. */
final class Json {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {
    }

    /** [text] as an object; an IllegalArgumentException when it is not one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        try {
            Object value = GSON.fromJson(text, Object.class);
            if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        throw new IllegalArgumentException("not a JSON object");
    }

    /** [value] as JSON text. */
    static String write(Object value) {
        return GSON.toJson(value);
    }
}
