package inferno.data2.ai;

import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;

/** Helpers over occupants' goals. */
public final class GoalUtil {
	private GoalUtil() {
	}

	/** The distance left along the occupant's path to its current goal (its estimated tail included); +inf without a path. */
	public static double distToGoal(OccAgent oa) {
		PathFollow pf = oa.getPathFollow();
		return pf == null ? Double.POSITIVE_INFINITY : pf.getRemainingDistance(oa, true);
	}
}
