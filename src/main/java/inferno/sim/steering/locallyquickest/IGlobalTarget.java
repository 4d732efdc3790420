package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Where {@link LocallyQuickest} finally leads the occupant (a set of doors, or a point): it gives
 * the targets of a room that belong to it and the remaining way from a room's doors to it.
 */
public interface IGlobalTarget {
	/** Forgets what the target has worked out (the door-to-goal estimates have changed). */
	void invalidate();

	/** Whether the target has moved to another room since last asked. */
	boolean getHasChangedRooms(KB kb, OccAgent agent);

	/** The way on from localDoor, leaving currentRoom, to this target (computed in the background). */
	Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom);

	/** The local targets of currentRoom that are part of this target. */
	Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom);

	/** Whether reaching target reaches this target. */
	boolean isLocalTarget(ILocalTarget target);
}
