package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.function.Predicate;

/** Filters on mesh triangles; equal parts give equal filters. */
public final class TriFilters {
	private TriFilters() {
	}

	/** Accepts the triangles of the nodes {@code nodes} accepts. */
	public static Predicate<Tri> filterNodes(Predicate<ANode> nodes) {
		return new Nodes(nodes);
	}

	private record Nodes(Predicate<ANode> nodes) implements Predicate<Tri>, Serializable {
		@Override
		public boolean test(Tri t) {
			return nodes.test(t.node);
		}
	}
}
