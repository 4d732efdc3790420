package inferno.sim;

import java.awt.Color;

/**
 * A group of occupants that move together: its members wait for each other, slow down or stop
 * when the group is strung out further than its maximum distance, and regroup.
 */
public interface IOccGroup {
	/** Brings in members that joined since the last step and updates the group's state; once a step. */
	void update(KB kb);

	/** Adds agent to the group at its next update. */
	void joinDynamically(OccAgent agent);

	/** The group's id in the run. */
	int getID();

	/** Whether the members follow one leader. */
	boolean requiresLeader();

	/** The behaviour the members follow. */
	BehaviorSim getBehavior();

	/** The largest gap (m) between members still counted as together. */
	double getMaxDistance();

	/** The time (s) over which members ahead slow down to a stop while the group is strung out. */
	double getSlowdownTime();

	/** The group's drawing colour. */
	Color getColor();
}
