package thunderheadeng.util.stat;

import java.util.Collection;

/**
 * A discrete distribution: values drawn from an urn, each with a weight.
 */
public interface IUrn<T> extends IDistributedVal<T> {
	/** Adds each distinct value of the urn to out, in the urn's order. */
	void getUnique(Collection<? super T> out);

	/** A new collection of class c (made with its no-argument constructor) holding each distinct value. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	default <C extends Collection> C getUnique(Class<C> c) {
		try {
			C out = c.getDeclaredConstructor().newInstance();
			getUnique(out);
			return out;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot make a " + c.getName(), e);
		}
	}
}
