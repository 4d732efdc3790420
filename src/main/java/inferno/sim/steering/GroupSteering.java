package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

/**
 * Makes a goal's steering keep its occupant with its group: a group member that would seek or
 * move along a goal's planner does so through a {@link RegroupPlanner} around that planner.
 */
public final class GroupSteering {
	private GroupSteering() {
	}

	/**
	 * The steering of a goal for oa: s itself when oa is in no group or s follows no goal planner,
	 * else a regrouping seek (steering mode) or move (SFPE mode) around s's planner.
	 */
	public static ISteeringBehavior forGroup(KB kb, OccAgent oa, ISteeringBehavior s) {
		if (oa.getOcc().occupantGroup == null || s == null || s.getClass() != Seek.class && s.getClass() != MoveToGoal.class)
			return s;
		RegroupPlanner rp = RegroupPlanner.createRegroupPlanner(oa, kb, s.getPathFollow(oa).getPathPlanner());
		return s instanceof Seek ? new RegroupPlanner.RegroupPlannerSeek(kb, oa, rp) : new RegroupPlanner.RegroupPlannerMoveToGoal(kb, oa, rp);
	}
}
