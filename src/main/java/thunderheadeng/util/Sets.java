package thunderheadeng.util;

import java.util.Arrays;
import java.util.HashSet;

/** Set helpers. */
public final class Sets {
	/** A new HashSet holding the given values. */
	@SafeVarargs
	public static <T> HashSet<T> fromArrayHS(T... vals) {
		return new HashSet<>(Arrays.asList(vals));
	}
}
