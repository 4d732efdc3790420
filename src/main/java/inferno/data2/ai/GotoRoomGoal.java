package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

/**
 * Go into a room (a refuge): the occupant heads for the centre of the room's largest triangle and
 * the goal is complete once it is in the room.
 */
public class GotoRoomGoal implements IGoal, ISeekGoalInstance {
	private static final long serialVersionUID = 1L;

	/** The room. */
	public final ANode room;

	public GotoRoomGoal(ANode room) {
		this.room = room;
	}

	@Override
	public TriPoint getSeekPoint(KB kb, OccAgent oa) {
		Tri best = null;
		for (Tri t : kb.getMesh().getTris())
			if (t.node == room && (best == null || t.area() > best.area()))
				best = t;
		return new TriPoint(best, best.centroid());
	}

	@Override
	public ISteeringBehavior createSteering(KB kb, OccAgent oa) {
		Shortest planner = new Shortest(new PathGen.PointGoal(getSeekPoint(kb, oa)));
		if (!kb.getParams().reactive_steering)
			return new MoveToGoal(kb, oa, planner);
		return new Seek(kb, oa, planner, oa.getOccupantRadius());
	}

	@Override
	public boolean update(KB kb, OccAgent oa) {
		return oa.getOcc().curNode == room;
	}
}
