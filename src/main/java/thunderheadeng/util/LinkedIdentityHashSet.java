package thunderheadeng.util;

import java.util.Collection;

/** A set that compares elements by identity and iterates in insertion order. */
public class LinkedIdentityHashSet<T> extends IdentityHashSet<T> {
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet() {
		super(new LinkedIdentityHashMap<>());
	}

	public LinkedIdentityHashSet(Collection<? extends T> c) {
		this();
		addAll(c);
	}
}
