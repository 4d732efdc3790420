package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Small 3D vector helpers. */
public final class Util3D {
	/** The area of a simple polygon seen from above (either winding). */
	public static double simplePolygonArea(List<Point3d> pts) {
		double a = 0;
		for (int i = 0; i < pts.size(); i++) {
			Point3d p = pts.get(i), q = pts.get((i + 1) % pts.size());
			// This is the shoelace sum over x and y, and z is ignored. For example, the unit
			// square gives 1.
			a += p.x * q.y - q.x * p.y;
		}
		// The absolute value makes either winding give a positive area.
		return Math.abs(a) / 2;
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

	/** A new unit vector from a to b (zero if they coincide). */
	public static Vector3d vectorN(Point3d a, Point3d b) {
		Vector3d v = vector(a, b);
		// With tol 0, coinciding points leave a zero vector rather than NaN.
		safeNormalize(v, 0);
		return v;
	}

	/** Normalises v in place unless its length is at most tol; returns the old length, 0 if at most tol. */
	public static double safeNormalize(Vector3d v, double tol) {
		double l = v.length();
		// A vector this short is left unchanged, and 0 is returned rather than its actual length.
		if (l <= tol)
			return 0;
		v.scale(1 / l);
		return l;
	}

	/** A new vector a × b. */
	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d v = new Vector3d();
		v.cross(a, b);
		return v;
	}

	/** A new point p + v. */
	public static Point3d add(Point3d p, Vector3d v) {
		Point3d r = new Point3d(p);
		r.add(v);
		return r;
	}

	/** A new vector v·s. */
	public static Vector3d scale(Vector3d v, double s) {
		Vector3d r = new Vector3d(v);
		r.scale(s);
		return r;
	}

	/** The point p + t·d. */
	public static Point3d linePoint(Point3d p, Vector3d d, double t) {
		Point3d r = new Point3d(p);
		// scaleAdd computes r = t·d + r.
		r.scaleAdd(t, d, r);
		return r;
	}
}
