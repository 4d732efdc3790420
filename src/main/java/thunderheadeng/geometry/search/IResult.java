package thunderheadeng.geometry.search;

/**
 * Collects the objects a search finds.
 */
public interface IResult<T> {
	/** Called for each object found, with where it lies. */
	void mark(T obj, Containment ctmt);
}
