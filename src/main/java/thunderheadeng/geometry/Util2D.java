package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Small 2D helpers.
 */
public final class Util2D {
	/** The point with each coordinate rounded to the nearest multiple of tol. */
	public static Point2d round(Point2d p, double tol) {
		return new Point2d(Math.round(p.x / tol) * tol, Math.round(p.y / tol) * tol);
	}

	/** The point p + t * dir. */
	public static Point2d linePoint(Point2d p, Vector2d dir, double t) {
		return new Point2d(p.x + dir.x * t, p.y + dir.y * t);
	}

	/** Normalises v in place unless its length is at most tol (then it is left as is); returns the old length, 0 if at most tol. */
	public static double safeNormalize(Vector2d v, double tol) {
		double l = v.length();
		if (l <= tol)
			return 0;
		v.scale(1 / l);
		return l;
	}
}
