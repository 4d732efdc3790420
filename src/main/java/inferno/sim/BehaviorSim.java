package inferno.sim;

import inferno.data2.ai.IGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A behaviour in the simulator: a named sequence of goals. Occupants and groups that share a model
 * behaviour share one; each occupant runs the goals in its own {@code AiCore}.
 */
public class BehaviorSim implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The model behaviour's name (the summary reports by it). */
	public final String name;
	private final List<IGoal> d_goals;

	/**
	 * @param name the behaviour's name
	 * @param goals its goals, in order
	 */
	public BehaviorSim(String name, List<IGoal> goals) {
		this.name = name;
		d_goals = goals;
	}

	/** A new list of the goals, in order, for one occupant to run. */
	public List<IGoal> getGoals() {
		return new ArrayList<>(d_goals);
	}

	/** The goals of class c, in order. */
	public <T extends IGoal> List<T> deepFlatten(Class<T> c) {
		List<T> res = new ArrayList<>();
		for (IGoal g : d_goals)
			if (c.isInstance(g))
				res.add(c.cast(g));
		return res;
	}
}
