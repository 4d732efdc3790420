package thunderheadeng.geometry.search;

/** How a searched object lies against a search region. */
public enum Containment {
	/** Wholly inside. */
	INSIDE,
	/** Partly inside. */
	INTERSECTS,
	/** Wholly outside. */
	OUTSIDE
}
