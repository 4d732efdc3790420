package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/** Geometric operations of the simulator. */
public final class Inter {
	private Inter() {
	}

	/** Rotates {@code t} in the XY plane by {@code angle} radians (counter-clockwise) about {@code origin}; z is kept. */
	public static void rotateTuple2D(Tuple3d t, double angle, Point3d origin) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double x = t.x - origin.x, y = t.y - origin.y;
		t.x = origin.x + c * x - s * y;
		t.y = origin.y + s * x + c * y;
	}

	/** The point of segment ab nearest p. */
	public static Point3d nearPointOnLineSeg(Point3d p, Point3d a, Point3d b) {
		double l2 = a.distanceSquared(b);
		double t = l2 == 0 ? 0 : ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y) + (p.z - a.z) * (b.z - a.z)) / l2;
		Point3d q = new Point3d();
		q.interpolate(a, b, Math.max(0, Math.min(1, t)));
		return q;
	}
}
