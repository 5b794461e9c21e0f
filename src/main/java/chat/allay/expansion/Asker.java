package chat.allay.expansion;

import java.util.UUID;

/**
 * The player a tool call is made for.
 */
public interface Asker
{
	UUID uuid();

	String name();

	String locale();

	/** Defaults to the locale. */
	default String language()
	{
		return locale();
	}

	boolean isOperator();

	boolean hasPermission(String node, boolean operator);

	String dimension();

	int x();

	int y();

	int z();

	<T> T unwrap(Class<T> platformType);
}
