package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

/**
 * Take an elevator to its target level: the occupant walks into the car at the level of its floor,
 * calling the car while it waits, rides it, and the goal is complete once the car stands open at
 * the target level. Waiting counts down the occupant's elevator wait time, which boarding resets.
 * An occupant already on the target level's floor has nothing to do.
 */
public class ElevatorGoal implements IGoal, ISeekGoalInstance {
	private static final long serialVersionUID = 1L;

	/** The elevator. */
	public final ElevatorModel.Elevator elevator;

	public ElevatorGoal(ElevatorModel.Elevator elevator) {
		this.elevator = elevator;
	}

	/** The level whose floor the occupant stands on: the one nearest its height. */
	private ElevatorLevel pickupLevel(OccAgent oa) {
		ElevatorLevel best = null;
		double z = oa.getOcc().loc.z;
		for (ElevatorLevel l : elevator.getLevels())
			if (best == null || Math.abs(l.z - z) < Math.abs(best.z - z))
				best = l;
		return best;
	}

	@Override
	public TriPoint getSeekPoint(KB kb, OccAgent oa) {
		ANode car = pickupLevel(oa).room;
		Tri best = null;
		for (Tri t : kb.getMesh().getTris())
			if (t.node == car && (best == null || t.area() > best.area()))
				best = t;
		return new TriPoint(best, best.centroid());
	}

	@Override
	public ISteeringBehavior createSteering(KB kb, OccAgent oa) {
		if (oa.getOcc().curNode != null && oa.getOcc().curNode.elevatorLevel != null)
			return null;
		Shortest planner = new Shortest(new PathGen.PointGoal(getSeekPoint(kb, oa)));
		if (!kb.getParams().reactive_steering)
			return new MoveToGoal(kb, oa, planner);
		return new Seek(kb, oa, planner, oa.getOccupantRadius());
	}

	@Override
	public boolean update(KB kb, OccAgent oa) {
		ANode n = oa.getOcc().curNode;
		ElevatorLevel in = n == null ? null : n.elevatorLevel;
		if (in != null && in.elevator == elevator) {
			oa.getOcc().elevatorWaitTime.reset();
			return in == elevator.getTargetLevel() && elevator.isOpenAt(in);
		}
		ElevatorLevel at = pickupLevel(oa);
		if (at == elevator.getTargetLevel())
			return true;
		elevator.call(at);
		oa.getOcc().elevatorWaitTime.decreaseRemainingWaitTime(kb.getDt());
		return false;
	}
}
