package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.GlobalDoorTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.Collection;
import java.util.List;

import thunderheadeng.util.theUtil;

/**
 * Leave the model through one of the given exit doors (any exit when {@code nodes} is null).
 * In steering mode the occupant steers with inverse steering ({@link Seek}) and picks doors room by
 * room with {@link LocallyQuickest}, counting the queues it sees; in SFPE mode it follows the
 * shortest way.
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
		List<PathGen.EdgeGoal> goals = Shortest.getExitGoals(kb, this);
		if (!kb.getParams().reactive_steering)
			return new MoveToGoal(kb, oa, new Shortest(goals));
		if (goals.isEmpty()) // no way out: the occupant is lost
			return new Seek(kb, oa, new Shortest(goals), Double.NaN);
		List<WingedEdge> exits = theUtil.map(goals, g -> g.edge);
		return new Seek(kb, oa, new LocallyQuickest(oa, new LocalTimeEstimate.QueueSizes(), new GlobalDoorTarget(exits)), Double.NaN);
	}

	@Override
	public boolean update(KB kb, OccAgent oa) {
		return Double.isFinite(kb.getPredefTag(PredefTag.EXITED).getInfo(oa).tLastTagged);
	}
}
