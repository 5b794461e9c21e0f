package chat.allay.expansion;

import java.util.List;

/**
 * An expansion Allay loads: its id, the API line it requires, and the tools, items and prompt text it
 * offers.
 */
@Deprecated
public interface AllayExpansion
{
	/**
	 * The registry matches expansions on this id, so registering another expansion with an equal
	 * id replaces this one.
	 */
	String id();

	String requiresApi();

	/** Defaults to the id. */
	default String name()
	{
		return id();
	}

	default String version()
	{
		return "";
	}

	default List<AllayTool> tools()
	{
		return List.of();
	}

	default List<ItemInfo> items()
	{
		return List.of();
	}

	/** Extra prompt text, or null for none. */
	default String promptExpansion()
	{
		return null;
	}
}
