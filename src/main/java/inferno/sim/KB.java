package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Region;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The simulator's knowledge base: the world (navigation mesh and its room and door nodes) and the agents in it.
 */
public class KB implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Mesh d_mesh;
	private final List<ANode> d_nodes;
	private final List<OccAgent> d_agents;
	private final List<Region> d_regions;
	private final IDoorFlowrate d_defaultFlowrate = new IDoorFlowrate.SpecificFlow(1.32);
	private double d_time;

	public KB(Mesh mesh, List<ANode> nodes, List<OccAgent> agents, List<Region> regions) {
		d_mesh = mesh;
		d_nodes = nodes;
		d_agents = agents;
		d_regions = regions;
	}

	public Mesh getMesh() {
		return d_mesh;
	}

	/** Rooms and doors. */
	public List<ANode> getNodes() {
		return d_nodes;
	}

	public List<ANode> getDoorNodes() {
		List<ANode> res = new ArrayList<>();
		for (ANode n : d_nodes)
			if (n.isDoor())
				res.add(n);
		return res;
	}

	/** The flow rate of doors the model gives none: SFPE specific flow, 1.32 persons/s per metre of width. */
	public IDoorFlowrate getDefaultFlowrate() {
		return d_defaultFlowrate;
	}

	/** The simulation time, s. */
	public double getCurrentSimTime() {
		return d_time;
	}

	/** The measurement regions. */
	public List<Region> getDensityRegions() {
		return d_regions;
	}

	/** Every agent, indexed by id. */
	public List<OccAgent> getAgents() {
		return d_agents;
	}
}
