package chat.allay.expansion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The arguments of one {@link ToolCall}, as plain values: String, Boolean, Long, Double, List, Map
 * or null.
 */
@Deprecated
public final class Args
{
	private final Map<String, Object> values;

	/** A read-only copy; null is taken as empty. */
	public Args(Map<String, Object> values)
	{
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values == null ? Map.of() : values));
	}

	public Map<String, Object> asMap()
	{
		return values;
	}
}
