package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Accepts objects that are instances of any of the given classes. */
public class TypeFilter<T> implements Predicate<T>, Serializable {
	static final long serialVersionUID = 1L;

	private final Class<?>[] d_types;

	/** A filter accepting instances of any of {@code types}. */
	public TypeFilter(Class<?>... types) {
		d_types = types.clone();
	}

	@Override
	public boolean test(T obj) {
		for (Class<?> c : d_types) {
			if (c.isInstance(obj)) {
				return true;
			}
		}
		return false;
	}
}
