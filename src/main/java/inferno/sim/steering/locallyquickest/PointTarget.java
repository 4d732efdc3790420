/*
 * A point from a source, possibly moving, serves as both the global goal of LocallyQuickest and
 * its local target, but only while the point lies in the occupant's current room. Reachability and
 * the local path are searched towards a PathGen.PointGoal built on the same source. The time
 * estimate is the walk alone, since a point has no queue. getHasChangedRooms tracks the point's
 * room across calls in d_room, and invalidate resets that memory.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * A point (possibly moving, such as another occupant) as both the goal of {@link LocallyQuickest}
 * and, once it is in the occupant's room, its local target.
 */
public class PointTarget implements ILocalTarget, IGlobalTarget {
	private static final long serialVersionUID = 1L;

	private final ITpSource d_source;
	private final PathGen.PointGoal d_goal;
	/**
	 * The point's room at the last getHasChangedRooms call; null before the first call or after
	 * invalidate, so the next call reports no change.
	 */
	private ANode d_room;

	/** The point source gives. */
	public PointTarget(ITpSource source) {
		d_source = source;
		d_goal = new PathGen.PointGoal(source);
	}

	/**
	 * Null when the source's point lies on no triangle.
	 */
	private ANode getRoom() {
		Tri t = d_source.getTriPoint().tri;
		return t == null ? null : t.node;
	}

	@Override
	public boolean equals(Object o) {
		// Targets are equal exactly when their sources are equal, so two targets built on one
		// source match.
		return o instanceof PointTarget && ((PointTarget) o).d_source.equals(d_source);
	}

	@Override
	public int hashCode() {
		// Built only from the source's hash, so equal targets hash alike.
		return 0x5A17E3 ^ d_source.hashCode();
	}

	// ---- ILocalTarget ---------------------------------------------------------------------------

	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room) {
		// Straight-line vector from the agent to the point, ignoring walls.
		Vector3d v = new Vector3d(d_source.getTriPoint().p);
		v.sub(agent.getPos());
		return v;
	}

	@Override
	public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo) {
		TriPoint loc = agent.getLoc();
		// Reachable when A* from the agent's triangle and position to the point succeeds under the
		// filter, with the agent's geometry radius and no distance limit.
		return PathGen.getPathAStarDetailed(kb.getMesh(), loc.tri, null, null, loc.p, d_goal, agent.getGeometryRadius(), Double.MAX_VALUE,
				pathPlanningFilter) instanceof PathGen.AStarSuccess;
	}

	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo) {
		Pair<IPath, List<TriEdge>> p = Shortest.createPath(kb, agent, d_goal, agent.getGeometryRadius(), Double.MAX_VALUE, pathPlanningFilter);
		// Null when no path to the point is found.
		return p == null ? null : new LocallyQuickest.LQuickPath(p.v1, p.v2);
	}

	/** A point has no door to queue at: no wait. */
	@Override
	public double getLocalQueueTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist) {
		return 0;
	}

	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double localDist) {
		// With a zero walking speed the estimator's travel time is +infinity.
		return estimator.getTravelTime(kb, agent, localDist);
	}

	// ---- IGlobalTarget --------------------------------------------------------------------------

	@Override
	public void invalidate() {
		d_room = null;
	}

	@Override
	public boolean getHasChangedRooms(KB kb, OccAgent agent) {
		ANode room = getRoom();
		// The first call reports false and stores the room. A point moving from room A to room B
		// reports true. A point leaving the mesh reports true and stores null, so the following
		// call reports false.
		boolean changed = d_room != null && room != d_room;
		d_room = room;
		return changed;
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom) {
		Predicate<Tri> triFilter = TriFilters.filterDangerous(Filters.rejectAll(ANode.class), false);
		return kb.getPathEstimates().doorToPointDistance(kb.getMesh(), localDoor.door, d_source, currentRoom,
				agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL));
	}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom) {
		// When the point is in another room, the result is empty.
		return getRoom() == currentRoom ? Collections.singletonList(this) : Collections.emptyList();
	}

	@Override
	public boolean isLocalTarget(ILocalTarget target) {
		// Matches by equals, so any PointTarget on the same source counts.
		return equals(target);
	}

	@Override
	public String toString() {
		return "Point[" + d_source + "]";
	}
}
