package chat.allay.expansion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * A tool's answer: data, an optional summary, or a result that comes later.
 */
@Deprecated
public final class ToolResult
{
	private final Map<String, Object> data;
	private final String summary;
	private final CompletionStage<ToolResult> later;

	private ToolResult(Map<String, Object> data, String summary, CompletionStage<ToolResult> later)
	{
		this.data = data;
		this.summary = summary;
		this.later = later;
	}

	/** An unmodifiable copy of the data; null is taken as empty. */
	public static ToolResult of(Map<String, ?> data)
	{
		// Copying into a LinkedHashMap keeps the caller's order and detaches the result from later
		// changes to their map.
		return new ToolResult(Collections.unmodifiableMap(new LinkedHashMap<>(data == null ? Map.of() : data)), null, null);
	}

	/** A result that completes later; it carries no data or summary of its own. */
	public static ToolResult later(CompletionStage<ToolResult> result)
	{
		if(result == null) {throw new IllegalArgumentException("result is null");}
		// The data is empty here; the real answer arrives through pending().
		return new ToolResult(Map.of(), null, result);
	}

	/** Free text as the single member {@code text}. */
	public static ToolResult text(String text)
	{
		// Null text becomes "" because Map.of rejects null values.
		return of(Map.of("text", text == null ? "" : text));
	}

	public ToolResult summary(String summary)
	{
		// The copy below drops the pending stage, so a summary here would lose the later result;
		// the result that completes later carries its own summary.
		if(later != null) {throw new IllegalStateException("give the summary to the result that comes later");}
		return new ToolResult(data, summary, null);
	}

	public Map<String, Object> data() {return data;}
	public String summary() {return summary;}
	public CompletionStage<ToolResult> pending() {return later;}
}
