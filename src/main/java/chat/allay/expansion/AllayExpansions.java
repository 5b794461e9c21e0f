package chat.allay.expansion;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of expansions. Expansions registered before a host is bound are kept and handed to the
 * host once it binds.
 */
public final class AllayExpansions
{
	public interface Host
	{
		void register(AllayExpansion expansion);

		void unregister(String id);

		String apiVersion();
	}

	private static final List<AllayExpansion> registered = new ArrayList<>();

	private static Host host;

	private AllayExpansions()
	{
	}

	/** Replaces any expansion with the same id and forwards it to the host, if one is bound. */
	public static synchronized void register(AllayExpansion expansion)
	{
		if(expansion == null) {throw new IllegalArgumentException("expansion is null");}
		// Removing first keeps at most one expansion per id, so registering again replaces rather
		// than duplicates.
		registered.removeIf(it -> it.id().equals(expansion.id()));
		registered.add(expansion);
		if(host != null) {host.register(expansion);}
	}

	public static synchronized void unregister(String id)
	{
		registered.removeIf(it -> it.id().equals(id));
		if(host != null) {host.unregister(id);}
	}

	/** The host's API version, or "2.0.0" when no host is bound. */
	public static synchronized String apiVersion()
	{
		return host != null ? host.apiVersion() : "2.0.0";
	}

	public static synchronized boolean available()
	{
		return host != null;
	}

	/** Binds the host and hands it every expansion registered so far. */
	public static synchronized void bind(Host allay)
	{
		host = allay;
		// Iterates a copy, because a host that registers back into this class while being handed
		// expansions would otherwise change the list mid-loop. Binding null unbinds and keeps
		// every registered expansion for the next host.
		if(allay != null) {List.copyOf(registered).forEach(allay::register);}
	}
}
