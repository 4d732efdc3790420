package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.function.Predicate;

/** Filters on mesh triangles; filters built from equal parts are equal. */
public final class TriFilters {
	private TriFilters() {
	}

	/** Accepts the triangles whose room {@code nodes} accepts. */
	public static Predicate<Tri> filterNodes(Predicate<ANode> nodes) {
		return new Nodes(nodes);
	}

	private record Nodes(Predicate<ANode> nodes) implements Predicate<Tri>, Serializable {
		@Override
		public boolean test(Tri t) {
			return nodes.test(t.node);
		}
	}

	// locally quickest

	/**
	 * Accepts the triangles of nodes that are not dangerous, and those of the nodes {@code nodes}
	 * accepts: a node is dangerous to enter when it is shut. {@code local} says whether the filter is
	 * for the way through the occupant's surroundings (true) or for estimates of the way on; filters
	 * for the two are not equal.
	 */
	public static Predicate<Tri> filterDangerous(Predicate<ANode> nodes, boolean local) {
		return new Dangerous(nodes, local);
	}

	private record Dangerous(Predicate<ANode> nodes, boolean local) implements Predicate<Tri>, Serializable {
		@Override
		public boolean test(Tri t) {
			return !t.node.isPhysicallyClosed() || nodes.test(t.node);
		}
	}
}
