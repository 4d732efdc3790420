package thunderheadeng.util;

import java.util.function.Predicate;

/**
 * Common predicates.
 */
public final class Predicates {
	private Predicates() {
	}

	/** A predicate that accepts everything. */
	public static <T> Predicate<T> alwaysTrue() {
		return t -> true;
	}
}
