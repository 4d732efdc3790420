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
}
