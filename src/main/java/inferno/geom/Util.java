package inferno.geom;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Plan-view (xy) vector helpers of the simulator. */
public final class Util {
	private Util() {
	}

	/** Normalises v in place unless its length is at most tol; returns the old length, 0 if at most tol. */
	public static double safeNormalize(Vector3d v, double tol) {
		double l = v.length();
		if (l <= tol)
			return 0;
		v.scale(1 / l);
		return l;
	}

	/** The xy dot product. */
	public static double dot2d(Tuple3d a, Tuple3d b) {
		return a.x * b.x + a.y * b.y;
	}

	/** The squared xy distance. */
	public static double distSq2d(Point3d a, Point3d b) {
		double dx = a.x - b.x, dy = a.y - b.y;
		return dx * dx + dy * dy;
	}

	/** The unsigned angle between a and b seen from above, in [0, π]. */
	public static double angle2d(Vector3d a, Vector3d b) {
		double la = Math.hypot(a.x, a.y), lb = Math.hypot(b.x, b.y);
		if (la == 0 || lb == 0)
			return 0;
		return Math.acos(Math.max(-1, Math.min(1, dot2d(a, b) / (la * lb))));
	}

	/** The walls the occupant slides along while its path filter is filter. */
	public static WallSlider getWallSlider(KB kb, OccAgent oa, Predicate<PathChange> filter) {
		return new WallSlider(filter);
	}
}
