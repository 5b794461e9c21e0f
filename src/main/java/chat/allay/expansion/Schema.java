/*
 * Builds the JSON schema of a tool's arguments, either from raw JSON given to json() or property
 * by property through chained calls that each return the same mutable instance. Each builder call
 * turns a type and optional description into a property map, then property() checks the name and
 * stores it. toJson() returns the raw text if there is any, otherwise writes a map of type
 * "object", the properties in call order, and "required" when any argument is required.
 */
package chat.allay.expansion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON schema of a tool's arguments, built property by property or given whole as JSON.
 */
@Deprecated
public final class Schema
{
	/**
	 * Argument name to its property map; the LinkedHashMap keeps the order of the calls in the
	 * written JSON.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<>();
	/**
	 * Required names in the order they were first marked required.
	 */
	private final List<String> required = new ArrayList<>();
	/**
	 * Non-null only for json() schemas; it blocks further properties and use as a nested object.
	 */
	private final String raw;

	private Schema(String raw)
	{
		this.raw = raw;
	}

	public static Schema arguments()
	{
		return new Schema(null);
	}

	/**
	 * Same as arguments(); with no properties toJson() writes {"type":"object","properties":{}}.
	 */
	public static Schema none()
	{
		return new Schema(null);
	}

	/** A schema given whole as JSON; it takes no further properties. */
	public static Schema json(String json)
	{
		if(json == null || json.isBlank()) {throw new IllegalArgumentException("the schema is empty");}
		return new Schema(json);
	}

	public Schema string(String name, String description, boolean required)
	{
		return property(name, describe("string", description), required);
	}

	public Schema integer(String name, String description, boolean required)
	{
		return property(name, describe("integer", description), required);
	}

	public Schema integer(String name, String description, boolean required, long min, long max)
	{
		var property = describe("integer", description);
		// The bounds are stored as longs here and as doubles in the number variant.
		property.put("minimum", min);
		property.put("maximum", max);
		return property(name, property, required);
	}

	public Schema string(String name, String description, boolean required, int maxLength)
	{
		var property = describe("string", description);
		property.put("maxLength", maxLength);
		return property(name, property, required);
	}

	public Schema number(String name, String description, boolean required)
	{
		return property(name, describe("number", description), required);
	}

	public Schema number(String name, String description, boolean required, double min, double max)
	{
		var property = describe("number", description);
		property.put("minimum", min);
		property.put("maximum", max);
		return property(name, property, required);
	}

	public Schema bool(String name, String description, boolean required)
	{
		return property(name, describe("boolean", description), required);
	}

	public Schema choice(String name, String description, boolean required, String... values)
	{
		var property = describe("string", description);
		// List.of copies the values and throws on a null one; calling with no values writes an
		// empty enum.
		property.put("enum", List.of(values));
		return property(name, property, required);
	}

	public Schema strings(String name, String description, boolean required, int maxItems)
	{
		var property = describe("array", description);
		property.put("items", Map.of("type", "string"));
		property.put("maxItems", maxItems);
		return property(name, property, required);
	}

	/** A nested object whose fields are built with {@link #arguments()}. */
	public Schema object(String name, String description, boolean required, Schema fields)
	{
		// The nested map holds the fields schema's own properties map, not a copy, so properties
		// added to fields afterwards still show up here.
		var property = nested(fields);
		if(description != null && !description.isBlank()) {property.put("description", description);}
		return property(name, property, required);
	}

	/** As {@link #object}, as a list. */
	public Schema objects(String name, String description, boolean required, int maxItems, Schema fields)
	{
		var property = describe("array", description);
		property.put("items", nested(fields));
		property.put("maxItems", maxItems);
		return property(name, property, required);
	}

	private static Map<String, Object> nested(Schema fields)
	{
		// A raw JSON schema cannot be nested, because toMap() reads only the built properties.
		if(fields == null || fields.raw != null)
		{
			throw new IllegalArgumentException("a nested object is built with Schema.arguments()");
		}
		if(fields.properties.isEmpty())
		{
			throw new IllegalArgumentException("a nested object needs at least one argument");
		}
		return fields.toMap();
	}

	private static Map<String, Object> describe(String type, String description)
	{
		// "type" goes in first and a blank or null description is left out, so property maps begin
		// with type, then description, then any extra keys.
		var property = new LinkedHashMap<String, Object>();
		property.put("type", type);
		if(description != null && !description.isBlank()) {property.put("description", description);}
		return property;
	}

	private Schema property(String name, Map<String, Object> property, boolean isRequired)
	{
		// Using a raw schema is a state error, reported apart from a bad argument.
		if(raw != null) {throw new IllegalStateException("a schema given as JSON takes no more properties");}
		// The name must start with a lower-case letter and be at most 32 characters: "max_count"
		// passes, while "Count" or "1st" fails.
		if(name == null || !name.matches("[a-z][a-z0-9_]{0,31}"))
		{
			throw new IllegalArgumentException("an argument's name is lower-case letters, digits, and underscores: " + name);
		}
		properties.put(name, property);
		// Adding a name again replaces its property map but keeps its place, and the name is never
		// listed twice in required.
		if(isRequired && !required.contains(name)) {required.add(name);}
		return this;
	}

	/** The JSON given, or else the one built from the properties. */
	public String toJson()
	{
		// Raw JSON is returned exactly as given; only blankness was checked.
		return raw != null ? raw : Json.write(toMap());
	}

	private Map<String, Object> toMap()
	{
		var schema = new LinkedHashMap<String, Object>();
		schema.put("type", "object");
		schema.put("properties", properties);
		// "required" is left out entirely when no argument is required.
		if(!required.isEmpty()) {schema.put("required", required);}
		return schema;
	}

	@Override
	public String toString()
	{
		return toJson();
	}
}
