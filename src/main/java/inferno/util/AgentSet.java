package inferno.util;

import inferno.sim.OccAgent;

import thunderheadeng.util.IdentityHashSet;

/** A set of agents by identity. */
public class AgentSet extends IdentityHashSet<OccAgent> {
	private static final long serialVersionUID = 1L;

	public AgentSet() {
	}

	/** A set sized for about n agents. */
	public AgentSet(int n) {
		super(n);
	}
}
