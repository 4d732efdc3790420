package thunderheadeng.util.stat;

import java.util.Collection;

/**
 * A discrete distribution: values drawn from an urn, each with a weight.
 */
public interface IUrn<T> extends IDistributedVal<T> {
	/** Adds each distinct value of the urn to out, in the urn's order. */
	void getUnique(Collection<? super T> out);
}
