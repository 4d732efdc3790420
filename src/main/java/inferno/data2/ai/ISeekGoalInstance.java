package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/** A goal that has an occupant head for a point. */
public interface ISeekGoalInstance {
	/** The point the occupant heads for. */
	TriPoint getSeekPoint(KB kb, OccAgent agent);
}
