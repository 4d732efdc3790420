package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/** A goal that tags its occupant (for instance: refuge reached) and is complete at once. */
public class ChangeTagGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	private final Tag d_tag;

	public ChangeTagGoal(Tag tag) {
		d_tag = tag;
	}

	@Override
	public ISteeringBehavior createSteering(KB kb, OccAgent oa) {
		return null;
	}

	@Override
	public boolean update(KB kb, OccAgent oa) {
		d_tag.tag(oa, kb.getCurrentSimTime());
		return true;
	}
}
