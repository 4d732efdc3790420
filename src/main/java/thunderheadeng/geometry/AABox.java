package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * An axis-aligned box, from its least to its greatest corner. A box that has taken no points is empty.
 */
public class AABox implements Serializable, ITest<AABox> {
	private static final long serialVersionUID = 1L;

	/** The least corner. */
	public final Point3d min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	/** The greatest corner. */
	public final Point3d max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	/** The bounds of pts (empty for none). */
	public AABox(Point3d... pts) {
		for (Point3d p : pts)
			add(p);
	}

	/** Whether p lies in the box, faces included. */
	public boolean contains(Point3d p) {
		return p.x >= min.x && p.x <= max.x && p.y >= min.y && p.y <= max.y && p.z >= min.z && p.z <= max.z;
	}

	/** Grows the box to hold p. */
	public void add(Point3d p) {
		min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
		max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
	}

	/** Whether the box holds no point. */
	public boolean isEmpty() {
		// Testing x alone is enough because add always moves all three axes together.
		return min.x > max.x;
	}

	/** Whether b lies within this box grown by tol on every side. */
	public boolean contains(AABox b, double tol) {
		// An empty b is never contained. A negative tol shrinks this box instead of growing it.
		return !b.isEmpty() && b.min.x >= min.x - tol && b.min.y >= min.y - tol && b.min.z >= min.z - tol
				&& b.max.x <= max.x + tol && b.max.y <= max.y + tol && b.max.z <= max.z + tol;
	}

	/** Whether b and this box, each grown by tol, share a point. */
	public boolean intersects(AABox b, double tol) {
		return !isEmpty() && !b.isEmpty() && b.min.x <= max.x + tol && min.x <= b.max.x + tol
				&& b.min.y <= max.y + tol && min.y <= b.max.y + tol && b.min.z <= max.z + tol && min.z <= b.max.z + tol;
	}

	// measurement regions
	/** The box from (x0, y0, z0) to (x1, y1, z1). */
	public AABox(double x0, double y0, double z0, double x1, double y1, double z1) {
		// The corners go through add, so they may be given in any order.
		this(new Point3d(x0, y0, z0), new Point3d(x1, y1, z1));
	}

	/** As a search region: whether b lies inside this box, meets it or lies outside. */
	@Override
	public Containment test(AABox b) {
		// Containment is tested first, because a box that lies inside also intersects.
		return contains(b, 0) ? Containment.INSIDE : intersects(b, 0) ? Containment.INTERSECTING : Containment.OUTSIDE;
	}

	/** Whether b and this box share a point. */
	public boolean intersects(AABox b) {
		return intersects(b, 0);
	}

	public double getMinX() {
		return min.x;
	}

	public double getMinY() {
		return min.y;
	}

	public double getMinZ() {
		return min.z;
	}

	public double getMaxX() {
		return max.x;
	}

	public double getMaxY() {
		return max.y;
	}

	public double getMaxZ() {
		return max.z;
	}

	/** The extent along x. */
	public double getWidth() {
		// An empty box has a width and depth of negative infinity.
		return max.x - min.x;
	}

	/** The extent along y. */
	public double getDepth() {
		return max.y - min.y;
	}

	@Override
	public String toString() {
		return "AABox[" + min + " - " + max + "]";
	}
}
