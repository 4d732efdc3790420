package inferno.util;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/** A set of agents by identity. */
public class AgentSet extends AbstractSet<OccAgent> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<OccAgent, Boolean> d_map;

	public AgentSet() {
		d_map = new IdentityHashMap<>();
	}

	/** A set sized for about n agents. */
	public AgentSet(int n) {
		d_map = new IdentityHashMap<>(n);
	}

	@Override
	public boolean add(OccAgent a) {
		return d_map.put(a, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public Iterator<OccAgent> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}
}
