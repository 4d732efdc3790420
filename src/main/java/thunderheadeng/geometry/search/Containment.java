package thunderheadeng.geometry.search;

/**
 * Where an object lies against a search region. Each value has a bit for search masks.
 */
public enum Containment {
	/** Wholly outside. */
	OUTSIDE(0),
	/** Wholly inside. */
	INSIDE(1),
	/** Partly inside. */
	INTERSECTING(2);

	/** The value's bit in search masks (OUTSIDE has none). */
	public final int mask;

	Containment(int mask) {
		this.mask = mask;
	}
}
