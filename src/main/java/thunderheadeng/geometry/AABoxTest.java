package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Classifies boxes against a query box: inside it, overlapping it, or outside, within a tolerance.
 */
public class AABoxTest implements ITest<AABox> {
	private final AABox d_box;
	private final double d_tol;

	/** A test against box with tolerance tol. */
	public AABoxTest(AABox box, double tol) {
		d_box = box;
		d_tol = tol;
	}

	@Override
	public Containment test(AABox b) {
		// Containment is checked first, because a box inside also intersects. Both tests widen
		// d_box by d_tol.
		if (d_box.contains(b, d_tol))
			return Containment.INSIDE;
		if (d_box.intersects(b, d_tol))
			return Containment.INTERSECTING;
		return Containment.OUTSIDE;
	}
}
