package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * How an occupant moves towards its current goal: each step it makes a seek curve (where it
 * heads) and turns it into a {@link Steer} (the velocity it takes).
 */
public interface ISteeringBehavior {
	/** The time after which the behaviour gives up (+inf for none). */
	double getTimeLimit(KB kb, OccAgent oa);

	/** Told when the occupant passes a door. */
	void doorCrossed(double t, OccAgent oa, DoorQueue q);

	/** The path the occupant follows, or null. */
	PathFollow getPathFollow(OccAgent oa);

	/** The step taken along the seek curve. */
	Steer steer(KB kb, OccAgent oa, SeekCurve seek, Predicate<OccAgent> agentFilter);

	/** Where the occupant heads now; throws when it has no way to its goal. */
	SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;
}
