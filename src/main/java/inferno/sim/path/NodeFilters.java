package inferno.sim.path;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.function.Predicate;

/** Filters on rooms and doors; each is a single instance. */
public final class NodeFilters {
	private NodeFilters() {
	}

	private static final Predicate<ANode> s_elevators = new Elevators(true), s_notElevators = new Elevators(false);

	/** Accepts elevator cars (transport nodes) only. */
	public static Predicate<ANode> acceptElevators() {
		return s_elevators;
	}

	/** Accepts every node but elevator cars. */
	public static Predicate<ANode> rejectElevators() {
		return s_notElevators;
	}

	private record Elevators(boolean accept) implements Predicate<ANode>, Serializable {
		@Override
		public boolean test(ANode n) {
			return n.isTransportNode() == accept;
		}
	}
}
