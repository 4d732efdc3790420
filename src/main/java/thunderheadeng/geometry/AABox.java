package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** An axis-aligned box: the bounds of a set of points. */
public class AABox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d d_min, d_max;

	/** The bounds of pts (at least one). */
	public AABox(Point3d... pts) {
		d_min = new Point3d(pts[0]);
		d_max = new Point3d(pts[0]);
		for (Point3d p : pts) {
			d_min.set(Math.min(d_min.x, p.x), Math.min(d_min.y, p.y), Math.min(d_min.z, p.z));
			d_max.set(Math.max(d_max.x, p.x), Math.max(d_max.y, p.y), Math.max(d_max.z, p.z));
		}
	}

	/** Whether p lies in the box, faces included. */
	public boolean contains(Point3d p) {
		return p.x >= d_min.x && p.x <= d_max.x && p.y >= d_min.y && p.y <= d_max.y && p.z >= d_min.z && p.z <= d_max.z;
	}
}
