package thunderheadeng.util;

import java.util.function.Predicate;

/**
 * Common predicates.
 */
public final class Predicates {
	/** A predicate that accepts everything (the one {@link Filters#acceptAll()} gives). */
	public static <T> Predicate<T> alwaysTrue() {
		return Filters.acceptAll();
	}

	// locally quickest

	/** Whether p is the predicate that accepts everything. */
	public static boolean alwaysTrue(Predicate<?> p) {
		return p == Filters.acceptAll();
	}

	/** Accepts what p or q accepts; equal parts give equal predicates. */
	public static <T> Predicate<T> or(Predicate<? super T> p, Predicate<? super T> q) {
		return new Or<>(p, q);
	}

	private record Or<T>(Predicate<? super T> p, Predicate<? super T> q) implements Predicate<T>, java.io.Serializable {
		@Override
		public boolean test(T t) {
			return p.test(t) || q.test(t);
		}
	}
}
