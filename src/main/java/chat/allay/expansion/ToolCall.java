package chat.allay.expansion;

import java.util.UUID;

/**
 * One call of a tool: who asked, with which arguments, and in which mode.
 */
@Deprecated
public interface ToolCall
{
	Asker asker();

	Args args();

	Mode mode();

	boolean isPublic();

	String nameOf(UUID player, String name);

	boolean canSee(UUID player);

	/**
	 * By default a player is hidden when {@link #canSee} says the asker can't see them.
	 */
	default boolean hides(UUID player)
	{
		return !canSee(player);
	}

	enum Mode {ASK, ASKX}
}
