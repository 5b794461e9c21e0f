package chat.allay.expansion;

/** Thrown by a tool that cannot answer a call. */
public class ToolException extends Exception
{
	/**
	 * A checked exception, so every caller of AllayTool.run must catch or declare it.
	 */
	public ToolException(String message)
	{
		super(message);
	}
}
