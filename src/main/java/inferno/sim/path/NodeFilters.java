package inferno.sim.path;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.function.Predicate;

/** Filters on rooms and doors; each is a single instance, so filters built from them compare equal. */
public final class NodeFilters {
	private NodeFilters() {
	}

	private static final Predicate<ANode> s_elevators = new Elevators(true), s_noElevators = new Elevators(false);

	/** Accepts elevator car rooms and the doors into them. */
	public static Predicate<ANode> acceptElevators() {
		return s_elevators;
	}

	/** Accepts every node but elevator car rooms and the doors into them. */
	public static Predicate<ANode> rejectElevators() {
		return s_noElevators;
	}

	private record Elevators(boolean accept) implements Predicate<ANode>, Serializable {
		@Override
		public boolean test(ANode n) {
			return (n.elevatorLevel != null || n.elevatorDoorLevel != null) == accept;
		}
	}
}
