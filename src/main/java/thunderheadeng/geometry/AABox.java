package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * An axis-aligned box, from its least to its greatest corner. A box that has taken no points is empty.
 */
public class AABox implements Serializable {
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
		return min.x > max.x;
	}

	/** Whether b lies within this box grown by tol on every side. */
	public boolean contains(AABox b, double tol) {
		return !b.isEmpty() && b.min.x >= min.x - tol && b.min.y >= min.y - tol && b.min.z >= min.z - tol
				&& b.max.x <= max.x + tol && b.max.y <= max.y + tol && b.max.z <= max.z + tol;
	}

	/** Whether b and this box, each grown by tol, share a point. */
	public boolean intersects(AABox b, double tol) {
		return !isEmpty() && !b.isEmpty() && b.min.x <= max.x + tol && min.x <= b.max.x + tol
				&& b.min.y <= max.y + tol && min.y <= b.max.y + tol && b.min.z <= max.z + tol && min.z <= b.max.z + tol;
	}

	@Override
	public String toString() {
		return "AABox[" + min + " - " + max + "]";
	}
}
