package thunderheadeng.util;

import java.util.function.Predicate;

/**
 * Shared predicates. Each one is a single instance, so filters built from them compare equal.
 */
public final class Filters {
	private static final Predicate<Object> s_acceptAll = o -> true;

	private Filters() {
	}

	/** A predicate that accepts everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> acceptAll() {
		return (Predicate<T>) s_acceptAll;
	}
}
