package inferno.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Small helpers on collections. */
public final class Util {
	private Util() {
	}

	/** Whether c iterates in a fixed order: a list, a linked set, or at most one element. */
	public static boolean isOrdered(Collection<?> c) {
		return c.size() <= 1 || c instanceof List || c instanceof LinkedHashSet || c instanceof LinkedIdentityHashSet;
	}
}
