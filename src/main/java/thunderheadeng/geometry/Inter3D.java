package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Intersections and proximities of 3D lines. */
public final class Inter3D {
	/**
	 * The parameters {t1, t2} of the points of closest approach of the lines p1 + t1·d1 and
	 * p2 + t2·d2; null when the lines are parallel (within tol).
	 */
	public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double tol) {
		Vector3d r = new Vector3d(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
		double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(r), e = d2.dot(r);
		double den = a * c - b * b;
		if (Math.abs(den) <= tol * a * c)
			return null;
		return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
	}

	/** The squared distance from p to segment ab. */
	public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
	}

	/** The point of segment ab nearest p. */
	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
		double l2 = a.distanceSquared(b);
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y) + (p.z - a.z) * (b.z - a.z)) / l2));
		Point3d q = new Point3d();
		q.interpolate(a, b, t);
		return q;
	}
}
