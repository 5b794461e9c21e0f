package chat.allay.expansion;

import java.util.Arrays;

/**
 * Helpers about the expansion API itself.
 */
public final class AllayApi
{
	private AllayApi()
	{
	}

	/**
	 * Whether API version {@code have} meets {@code required}: the same major version and not
	 * older, as "2.1.0" meets "2.0" but not "3.0.0". A null, blank or malformed requirement is
	 * not met.
	 */
	public static boolean satisfies(String have, String required)
	{
		var a = parse(have);
		var b = parse(required);
		if(a == null || b == null || a[0] != b[0]) {return false;}
		return Arrays.compare(a, b) >= 0;
	}

	/** "major[.minor[.patch]]" as three numbers, or null. */
	private static int[] parse(String version)
	{
		if(version == null || !version.trim().matches("\\d{1,9}(\\.\\d{1,9}){0,2}")) {return null;}
		var parts = version.trim().split("\\.");
		var out = new int[3];
		for(int i = 0; i < parts.length; i++) {out[i] = Integer.parseInt(parts[i]);}
		return out;
	}
}
