package chat.allay.expansion;

import java.util.List;
import java.util.Locale;

/**
 * One ingredient of a recipe, kept as plain text: an item, alternatives separated by {@code " | "}, a tag
 * starting with {@code #}, or {@code potion <id>}.
 */
public final class Ingredient
{
	private final String text;

	private Ingredient(String text)
	{
		this.text = text;
	}

	public static Ingredient item(String id)
	{
		return new Ingredient(id(id));
	}

	/** Any one of the given items. */
	public static Ingredient anyOf(String... ids)
	{
		if(ids.length == 0) {throw new IllegalArgumentException("name at least one item");}
		var out = new StringBuilder();
		// Each id is normalised before joining: anyOf("minecraft:Oak_Log", "birch_log") gives
		// "oak_log | birch_log".
		for(var id : ids) {if(out.length() > 0) {out.append(" | ");} out.append(id(id));}
		return new Ingredient(out.toString());
	}

	public static Ingredient tag(String tag)
	{
		// A leading # is stripped before normalising and put back after, so "#minecraft:logs" and
		// "minecraft:logs" both give "#logs".
		return new Ingredient("#" + id(tag.startsWith("#") ? tag.substring(1) : tag));
	}

	public static Ingredient potion(String potion)
	{
		return new Ingredient("potion " + id(potion));
	}

	public String text() {return text;}

	static List<String> texts(List<Ingredient> ingredients)
	{
		return ingredients.stream().map(Ingredient::text).toList();
	}

	/** Trims and lowercases the id and drops a leading {@code minecraft:}. */
	private static String id(String id)
	{
		if(id == null || id.isBlank()) {throw new IllegalArgumentException("an ingredient needs an id");}
		// Trimming comes before the prefix check, so " minecraft:stone " still becomes "stone".
		var out = id.trim().toLowerCase(Locale.ROOT);
		return out.startsWith("minecraft:") ? out.substring("minecraft:".length()) : out;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
