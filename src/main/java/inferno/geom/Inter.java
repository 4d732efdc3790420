package inferno.geom;

import inferno.data2.IAgentBodyShape;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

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

	/** A new vector: v scaled by s. */
	public static Vector3d scale(Vector3d v, double s) {
		Vector3d r = new Vector3d(v);
		r.scale(s);
		return r;
	}

	// groups
	/** The plan gap between two bodies' enclosing circles (negative when they overlap). */
	public static double getOccGap(IAgentBodyShape s1, IAgentBodyShape s2) {
		Point3d a = s1.getLoc(), b = s2.getLoc();
		return Math.hypot(a.x - b.x, a.y - b.y) - s1.getEnclosingRadius() - s2.getEnclosingRadius();
	}

	/** The angle between a and b, 0 to pi. */
	public static double angleAbs(Vector3d a, Vector3d b) {
		return a.angle(b);
	}

	/**
	 * The time until two bodies moving at constant velocities first touch (their enclosing circles,
	 * seen from above): 0 if they overlap and close in, +inf if they never touch or overlap and part.
	 */
	public static double getOccCollision(IAgentBodyShape s1, Vector3d v1, IAgentBodyShape s2, Vector3d v2, double tol) {
		Point3d a = s1.getLoc(), b = s2.getLoc();
		double px = b.x - a.x, py = b.y - a.y, vx = v1.x - v2.x, vy = v1.y - v2.y;
		double r = s1.getEnclosingRadius() + s2.getEnclosingRadius();
		double c = px * px + py * py - r * r, bb = -2 * (px * vx + py * vy), aa = vx * vx + vy * vy;
		if (c <= tol)
			return bb < 0 ? 0 : Double.POSITIVE_INFINITY;
		double disc = bb * bb - 4 * aa * c;
		if (aa <= tol * tol || bb >= 0 || disc < 0)
			return Double.POSITIVE_INFINITY;
		return (-bb - Math.sqrt(disc)) / (2 * aa);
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
