package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.util.List;

/** A goal that tags its occupant (for instance: refuge reached) and is complete at once. */
public class ChangeTagGoal implements IGoal {
	private static final long serialVersionUID = 1L;

	private final Tag d_tag;

	/** What the goal does with its tags: puts them on the occupant (the only change the model's behaviours make). */
	public enum Op {
		/** Put the tags on. */
		TAG
	}

	/** What the goal does, and the tags it changes. */
	public final Op operator = Op.TAG;
	public final List<Tag> tags;

	public ChangeTagGoal(Tag tag) {
		d_tag = tag;
		tags = List.of(tag);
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
