/*
 * Describes one way to make an item. Each static factory checks the arguments for its recipe type,
 * then passes them to the private constructor, which checks the output count. Fields a type does
 * not use are left as empty lists and maps and zero seconds and experience, so readers should
 * branch on type() before reading shape, key or ingredients.
 */
package chat.allay.expansion;

import java.util.List;
import java.util.Map;

/**
 * One way to make an item.
 */
public final class Recipe
{
	/**
	 * Each constant carries a lower-case snake name that wire() returns, for example
	 * CRAFTING_SHAPED gives "crafting_shaped".
	 */
	public enum Type
	{
		CRAFTING_SHAPED("crafting_shaped"),
		CRAFTING_SHAPELESS("crafting_shapeless"),
		FURNACE("furnace"),
		BLASTING("blasting"),
		SMOKING("smoking"),
		CAMPFIRE("campfire"),
		STONECUTTING("stonecutting"),
		BREWING("brewing");

		private final String wire;

		Type(String wire)
		{
			this.wire = wire;
		}

		public String wire() {return wire;}
	}

	private final Type type;
	private final int count;
	private final List<String> shape;
	private final Map<Character, Ingredient> key;
	private final List<Ingredient> ingredients;
	private final double seconds;
	private final double experience;

	private Recipe(Type type, int count, List<String> shape, Map<Character, Ingredient> key,
		List<Ingredient> ingredients, double seconds, double experience)
	{
		// Every factory passes through this check; cooking and brewing always pass 1, so only
		// shaped, shapeless and stonecutting can fail it.
		if(count < 1 || count > 64) {throw new IllegalArgumentException("a recipe makes 1 to 64");}
		this.type = type;
		this.count = count;
		this.shape = shape;
		this.key = key;
		this.ingredients = ingredients;
		this.seconds = seconds;
		this.experience = experience;
	}

	/**
	 * One string per row, 1 to 3 rows of 1 to 3 slots. {@code ' '} is an empty slot; every other character
	 * must be named in the key.
	 */
	public static Recipe shaped(List<String> rows, Map<Character, Ingredient> key, int count)
	{
		// Rows may differ in length: ["ab", "a"] passes, while a fourth row or a row "abcd" fails.
		if(rows.isEmpty() || rows.size() > 3 || rows.stream().anyMatch(r -> r.isEmpty() || r.length() > 3))
		{
			throw new IllegalArgumentException("a shaped recipe has 1 to 3 rows of 1 to 3 slots");
		}
		// Spaces are empty slots and need no key entry, so "x x" with a key naming only 'x'
		// passes; key entries the shape never uses are not rejected.
		for(var row : rows) for(var c : row.toCharArray())
		{
			if(c != ' ' && !key.containsKey(c))
			{
				throw new IllegalArgumentException("the shape uses '" + c + "', which the key doesn't name");
			}
		}
		// List.copyOf and Map.copyOf give unmodifiable copies, so later changes to the caller's
		// rows or key do not reach the recipe, and a null element or key throws.
		return new Recipe(Type.CRAFTING_SHAPED, count, List.copyOf(rows), Map.copyOf(key), List.of(), 0, 0);
	}

	/** 1 to 9 ingredients. */
	public static Recipe shapeless(List<Ingredient> ingredients, int count)
	{
		// The size must be 1 to 9; ten ingredients or none throw.
		if(ingredients.isEmpty() || ingredients.size() > 9)
		{
			throw new IllegalArgumentException("a shapeless recipe takes 1 to 9 ingredients");
		}
		return new Recipe(Type.CRAFTING_SHAPELESS, count, List.of(), Map.of(), List.copyOf(ingredients), 0, 0);
	}

	/** Furnace, blasting, smoking or campfire; makes one. */
	public static Recipe cooking(Type type, Ingredient input, double seconds, double experience)
	{
		if(type != Type.FURNACE && type != Type.BLASTING && type != Type.SMOKING && type != Type.CAMPFIRE)
		{
			throw new IllegalArgumentException("cooking is furnace, blasting, smoking, or campfire");
		}
		// Seconds and experience are stored as given, with no range check.
		return new Recipe(type, 1, List.of(), Map.of(), List.of(input), seconds, experience);
	}

	public static Recipe stonecutting(Ingredient input, int count)
	{
		return new Recipe(Type.STONECUTTING, count, List.of(), Map.of(), List.of(input), 0, 0);
	}

	/** The ingredients are the bottle first, then the reagent. */
	public static Recipe brewing(Ingredient bottle, Ingredient reagent)
	{
		// Readers take index 0 as the bottle and index 1 as the reagent.
		return new Recipe(Type.BREWING, 1, List.of(), Map.of(), List.of(bottle, reagent), 0, 0);
	}

	public Type type() {return type;}

	public int count() {return count;}

	public List<String> shape() {return shape;}

	public Map<Character, Ingredient> key() {return key;}

	public List<Ingredient> ingredients() {return ingredients;}

	public double seconds() {return seconds;}

	public double experience() {return experience;}
}
