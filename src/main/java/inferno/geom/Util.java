package inferno.geom;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;

/** Small geometric helpers of the simulator; "2d" ones work seen from above (x, y). */
public final class Util {
	private Util() {
	}

	/** Normalises v in place unless its length is at most tol; returns its old length, or 0 when it was too short. */
	public static double safeNormalize(Vector3d v, double tol) {
		double len = v.length();
		if (len <= tol)
			return 0;
		v.scale(1 / len);
		return len;
	}

	public static double dot2d(Vector3d a, Vector3d b) {
		return a.x * b.x + a.y * b.y;
	}

	/** The angle between a and b seen from above, in [0, π]. */
	public static double angle2d(Vector3d a, Vector3d b) {
		return Math.abs(Math.atan2(a.x * b.y - a.y * b.x, dot2d(a, b)));
	}

	public static double distSq2d(Point3d a, Point3d b) {
		double dx = a.x - b.x, dy = a.y - b.y;
		return dx * dx + dy * dy;
	}

	/** The wall slider of agent: the edges it must not cross are those its own transient filter and filter reject. */
	public static WallSlider getWallSlider(KB kb, OccAgent agent, Predicate<PathChange> filter) {
		Predicate<PathChange> own = agent.generatePathFilter(kb, Filters.acceptAll(), Filters.acceptAll(), OccAgent.PathFilterType.TRANSIENT);
		return new WallSlider(PathFilters.and(own, filter));
	}
}
