package chat.allay.expansion.v2;

import chat.allay.expansion.Asker;
import chat.allay.expansion.ToolException;

import java.util.UUID;

/**
 * The handler's view of one call: the typed arguments and what the caller may see and do.
 */
public interface Call extends Values {
    /** The caller the tool was offered to and the reply reaches. */
    Asker asker();

    /** The caller as a player of this type; throws when they aren't one. */
    <P> P player(Class<P> type) throws ToolException;

    /** Whether the call is public. */
    boolean isPublic();

    /** Whether the call came in the ASKX mode. */
    boolean askx();

    /** Whether the caller may see this player. */
    boolean canSee(UUID player);
}
