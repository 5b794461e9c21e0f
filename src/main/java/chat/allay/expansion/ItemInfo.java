package chat.allay.expansion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An item an expansion adds: its id, names per locale, description, base item and recipes.
 */
public final class ItemInfo
{
	private final String id;
	private final Map<String, String> names = new LinkedHashMap<>();
	private final List<Recipe> recipes = new ArrayList<>();

	private String description;
	private String base;

	private ItemInfo(String id)
	{
		this.id = id;
	}

	/** The id is {@code namespace:path} in lower case and may not use the {@code minecraft} namespace. */
	public static ItemInfo of(String id)
	{
		// The namespace allows dots and dashes but no slash, while the path may hold slashes, so
		// "mymod:tools/wrench" passes.
		if(id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
		{
			throw new IllegalArgumentException("an item's id is namespace:path in lower case: " + id);
		}
		if(id.startsWith("minecraft:"))
		{
			throw new IllegalArgumentException("describe your own items, not the game's: " + id);
		}
		return new ItemInfo(id);
	}

	/** The locale is stored in lower case and the name trimmed. */
	public ItemInfo name(String locale, String name)
	{
		if(locale == null || name == null || name.isBlank())
		{
			throw new IllegalArgumentException("a name needs a locale and a text");
		}
		// Locales that differ only in case share one entry: "EN_US" and "en_us" are the same key,
		// and the last name given wins.
		names.put(locale.toLowerCase(Locale.ROOT), name.trim());
		return this;
	}

	public ItemInfo description(String description)
	{
		this.description = description;
		return this;
	}

	public ItemInfo base(String base)
	{
		this.base = base;
		return this;
	}

	public ItemInfo recipe(Recipe recipe)
	{
		recipes.add(recipe);
		return this;
	}

	public String id() {return id;}

	/**
	 * Map.copyOf does not keep insertion order, so callers get the names in no defined order.
	 */
	public Map<String, String> names() {return Map.copyOf(names);}

	public String description() {return description;}

	public String base() {return base;}

	/**
	 * A copy, so recipes can only be added through recipe().
	 */
	public List<Recipe> recipes() {return List.copyOf(recipes);}
}
