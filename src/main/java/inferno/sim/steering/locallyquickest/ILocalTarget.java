package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * A target in the occupant's current room that {@link LocallyQuickest} may choose (a door, or a
 * point). Targets are map keys: equal targets must be equal objects.
 */
public interface ILocalTarget extends Serializable {
	/** The straight-line vector from the agent to the target, seen from room. */
	Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room);

	/** Whether the agent can walk to the target through steps the filter lets through. */
	boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo);

	/** The path from the agent to the target (with the tail beyond it), or null if there is none. */
	LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo);

	/** The time (s) the agent is expected to wait at the target when it is localDist away. */
	double getLocalQueueTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist);

	/** The time (s) the agent takes to walk localDist to the target. */
	double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double localDist);
}
