package chat.allay.expansion;

/**
 * A tool the model may call. {@link #run} answers a call with a {@link ToolResult} or fails with a
 * {@link ToolException}.
 */
@Deprecated
public interface AllayTool
{
	String name();

	String description();

	/**
	 * Defaults to a schema with no arguments, which serialises as
	 * {"type":"object","properties":{}}.
	 */
	default Schema parameters()
	{
		return Schema.none();
	}

	default Access access()
	{
		return Access.READ;
	}

	/** The permission node required, or null for none. */
	default String permission()
	{
		return null;
	}

	default boolean offeredTo(Asker asker)
	{
		return true;
	}

	/** Whether the answer may be given in public. Default off. */
	default boolean inPublic()
	{
		return false;
	}

	ToolResult run(ToolCall call) throws ToolException;

	enum Access
	{
		READ,
		OWN,
		OPERATOR
	}
}
