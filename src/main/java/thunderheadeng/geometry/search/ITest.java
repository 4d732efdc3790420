package thunderheadeng.geometry.search;

/**
 * A search region: classifies a bound against it.
 */
public interface ITest<T> {
	/** Where b lies against the region. */
	Containment test(T b);
}
