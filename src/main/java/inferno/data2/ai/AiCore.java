package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

/**
 * Runs an occupant's behaviour: its goals one after another. When a goal completes, the occupant
 * takes the steering of the next; after the last it stops, and leaves the simulation if its
 * profile says so.
 */
public class AiCore implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<IGoal> d_goals;
	private int d_goalIx;

	public AiCore(List<IGoal> goals) {
		d_goals = goals;
	}

	// groups
	/** Makes the occupant follow behaviour b (its group's) from b's first goal, and starts it. */
	public void follow(KB kb, OccAgent oa, BehaviorSim b) {
		oa.getOcc().behavior = b;
		d_goals = b.getGoals();
		d_goalIx = 0;
		start(kb, oa);
	}

	/** The index of the goal being pursued (the goal count once all are complete). */
	public int getGoalIx() {
		return d_goalIx;
	}

	/** The goal being pursued, or null once all are complete. */
	public IGoal getGoal() {
		return d_goalIx < d_goals.size() ? d_goals.get(d_goalIx) : null;
	}

	/** Starts the current goal: gives the occupant its steering. */
	public void start(KB kb, OccAgent oa) {
		IGoal g = getGoal();
		oa.setSteeringBehavior(kb, g == null ? null : g.createSteering(kb, oa));
	}

	/**
	 * Runs the current goal for this step and moves on past every goal that completes.
	 * @param engine the engine running the step
	 */
	public void update(Object engine, KB kb, OccAgent oa) {
		boolean advanced = false;
		while (!oa.isDone() && getGoal() != null && getGoal().update(kb, oa)) {
			d_goalIx++;
			advanced = true;
		}
		if (!advanced || oa.isDone())
			return;
		if (getGoal() != null)
			start(kb, oa);
		else
			oa.finishBehavior(kb);
	}
}
