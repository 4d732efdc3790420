package thunderheadeng.geometry.search;

/** Receives each object a search finds, with how it lies against the search region. */
@FunctionalInterface
public interface IResult<T> {
	void accept(T found, Containment c);
}
