/*
 * Represents a goal made of a set of door edges on a mesh. The constructor keeps the given
 * collection when it is already a Set and otherwise copies it into an insertion-ordered identity
 * set; equality and hashing depend only on that door set. getLocalTargets wraps each goal door
 * lying on the current room's door edges. getDistFromLocalTarget asks the knowledge base's path
 * estimates for the distance from a local door to these doors, using an edge goal built lazily
 * from the door set.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * An {@link IGlobalTarget} consisting of a set of goal doors.
 */
public class GlobalDoorTarget implements IGlobalTarget, Serializable {

	private static final long serialVersionUID = 1;
	
	public final Set<WingedEdge> doors;
	
	/**
	 * Transient, so it is null after deserialization; getGoal rebuilds it on first use.
	 */
	private transient PathGen.IPathGoal d_goal;
	
	public GlobalDoorTarget(final Collection<WingedEdge> doors) {
		
		assert Util.isOrdered(doors);
		assert !doors.isEmpty();
		
		// A Set argument is kept as-is rather than copied, so later changes made through the
		// caller's reference show up here.
		this.doors = doors instanceof Set<?> ? (Set<WingedEdge>)doors : new LinkedIdentityHashSet<>(doors);
		
	}

	@Override
	public void invalidate() {
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || obj instanceof GlobalDoorTarget && ((GlobalDoorTarget)obj).doors.equals(doors);
	}

	@Override
	public int hashCode() {
		// Mixing only the door set's hash keeps it consistent with equals.
		return 0x0F323FA3 ^ doors.hashCode();
	}

	@Override
	public boolean getHasChangedRooms(final KB kb, final OccAgent agent) {
		// the target can't change rooms because it is a fixed location on a mesh
		return false;
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(final KB kb, final OccAgent agent, final LocalDoorTarget localDoor, final ANode currentRoom) {
		final Predicate<Tri> triFilter = TriFilters.filterDangerous(Filters.rejectAll(inferno.data2.ANode.class), false);
		return kb.getPathEstimates().doorToGoalDistance(localDoor.door, getGoal(), currentRoom, agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL));
	}
	
	protected PathGen.IPathGoal getGoal() {
		
		if (d_goal == null) {
			d_goal = PathGen.newEdgeGoal(doors);
		}
		return d_goal;
		
	}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(final KB kb, final OccAgent agent, final ANode currentRoom) {
		// The shared empty list is replaced only on the first matching door, so a room with no
		// goal door allocates nothing.
		Collection<ILocalTarget> ltargets = Collections.emptyList();

		for (final WingedEdge door : doors) {

			if (currentRoom.getDoorEdges().contains(door)) {

				if (ltargets.isEmpty()) {
					ltargets = new ArrayList<>();
				}
				ltargets.add(new LocalDoorTarget(door));
			}
		}
		
		return ltargets;
	}

	@Override
	public boolean isLocalTarget(final ILocalTarget target) {
		return target instanceof LocalDoorTarget && doors.contains(((LocalDoorTarget)target).door);
	}

	@Override
	public String toString() {
		
		final StringBuilder name = new StringBuilder();
		name.append('[');
		for (final WingedEdge door : doors) {
			
			// Anything past the opening bracket means a name was already written, so two doors
			// give "[A, B]".
			if (name.length() > 1) {
				name.append(", ");
			}
			name.append(door.data.node.name);
		}
		name.append(']');
		
		return name.toString();
	}
}
