package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Small 3D vector helpers. */
public final class Util3D {
	private Util3D() {
	}

	/** The vector from a to b. */
	public static Vector3d vector(Point3d a, Point3d b) {
		Vector3d v = new Vector3d(b);
		v.sub(a);
		return v;
	}

	/** The point at parameter t on the segment from a (t = 0) to b (t = 1). */
	public static Point3d linesegPoint(Point3d a, Point3d b, double t) {
		Point3d p = new Point3d();
		p.interpolate(a, b, t);
		return p;
	}
}
