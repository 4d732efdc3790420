package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/**
 * A value drawn from a distribution: each draw uses the given random generator.
 */
public interface IDistributedVal<T> extends Serializable {
	/** A value drawn with the generator. */
	T getValue(Random rgen);
}
