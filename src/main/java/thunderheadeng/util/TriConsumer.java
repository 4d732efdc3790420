package thunderheadeng.util;

/**
 * An operation on three arguments that returns nothing.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
	/** Performs the operation on a, b and c. */
	void accept(A a, B b, C c);
}
