package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Shared predicates. Each one is a single instance, or equal by value, so filters built from them compare equal.
 */
public final class Filters {
	private static final Predicate<Object> s_acceptAll = new AcceptAll();
	private static final Predicate<Object> s_rejectAll = new RejectAll();

	/** A predicate that accepts everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> acceptAll() {
		return (Predicate<T>) s_acceptAll;
	}

	/** A predicate that rejects everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> rejectAll() {
		return (Predicate<T>) s_rejectAll;
	}

	/** A predicate that accepts everything, typed for c. */
	public static <T> Predicate<T> acceptAll(Class<T> c) {
		return acceptAll();
	}

	/** A predicate that accepts the members of items (by their equality). */
	public static <T> Predicate<T> accept(Collection<? extends T> items) {
		return new Accept<>(items);
	}

	/** A predicate that accepts what items does not hold (by their equality). */
	public static <T> Predicate<T> reject(Collection<? extends T> items) {
		return new Reject<>(items);
	}

	private record Reject<T>(Collection<? extends T> items) implements Predicate<T>, Serializable {
		@Override
		public boolean test(T o) {
			return !items.contains(o);
		}
	}

	private static final class AcceptAll implements Predicate<Object>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean test(Object o) {
			return true;
		}

		private Object readResolve() {
			return s_acceptAll;
		}
	}

	private static final class RejectAll implements Predicate<Object>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean test(Object o) {
			return false;
		}

		private Object readResolve() {
			return s_rejectAll;
		}
	}

	private record Accept<T>(Collection<? extends T> items) implements Predicate<T>, Serializable {
		@Override
		public boolean test(T o) {
			return items.contains(o);
		}
	}

	// locally quickest

	/** A predicate that accepts item alone (by its equality). */
	public static <T> Predicate<T> accept(T item) {
		return new Accept<>(java.util.List.of(item));
	}

	/** A predicate that accepts nothing, typed for c. */
	public static <T> Predicate<T> rejectAll(Class<T> c) {
		return rejectAll();
	}
}
