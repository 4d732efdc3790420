package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

/**
 * One goal of an occupant's behaviour. The occupant's {@link AiCore} runs its goals in order.
 */
public interface IGoal extends Serializable {
	/** The steering the occupant uses while pursuing this goal, or null when it needs no movement. */
	ISteeringBehavior createSteering(KB kb, OccAgent oa);

	/** Runs the goal for the current step; true once it is complete. */
	boolean update(KB kb, OccAgent oa);
}
