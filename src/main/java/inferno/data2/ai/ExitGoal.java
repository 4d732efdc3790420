package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.Collection;

/**
 * Leave the model through one of the given exit doors (any exit when {@code nodes} is null).
 * The occupant takes the shortest way: with inverse steering ({@link Seek}) in steering mode,
 * plain path following in SFPE mode.
 */
public class ExitGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	/** The exit door nodes allowed, or null for all. */
	public final Collection<ANode> nodes;

	public ExitGoal(Collection<ANode> nodes) {
		this.nodes = nodes;
	}

	@Override
	public ISteeringBehavior createSteering(KB kb, OccAgent oa) {
		if (!kb.getParams().reactive_steering)
			return new MoveToGoal(kb, oa, new Shortest(Shortest.getExitGoals(kb, this)));
		return new Seek(kb, oa, new Shortest(Shortest.getExitGoals(kb, this)), Double.NaN);
	}

	@Override
	public boolean update(KB kb, OccAgent oa) {
		return Double.isFinite(kb.getPredefTag(PredefTag.EXITED).getInfo(oa).tLastTagged);
	}
}
