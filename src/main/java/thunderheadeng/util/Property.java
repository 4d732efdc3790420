package thunderheadeng.util;

import java.util.Collection;
import java.util.Objects;

/**
 * The value of one property over the objects being edited together: uniform when all share one value.
 * @param <T> value type
 */
public final class Property<T> {
	private final T d_value;
	private final boolean d_uniform;

	private Property(T value, boolean uniform) {
		d_value = value;
		d_uniform = uniform;
	}

	/** A uniform property holding value. */
	public static <T> Property<T> of(T value) {
		return new Property<>(value, true);
	}

	/** The property over several objects' values: uniform when they are all equal. */
	public static <T> Property<T> ofAll(Collection<? extends T> values) {
		T first = values.isEmpty() ? null : values.iterator().next();
		boolean uniform = values.stream().allMatch(v -> Objects.equals(v, first));
		return new Property<>(uniform ? first : null, uniform);
	}

	/** Whether every edited object has the same value. */
	public boolean isUniform() {
		return d_uniform;
	}

	/** The shared value (null when not uniform). */
	public T get() {
		return d_value;
	}
}
