package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.IElevator;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/** Filters on mesh edges. Filters built from equal parts are equal, so they can key memo tables. */
public final class EdgeFilters {
	private EdgeFilters() {
	}

	/**
	 * One shared instance. readResolve returns it, so a deserialized filter is this same object
	 * and still matches memo-table keys.
	 */
	private static final Predicate<WingedEdge> s_rejectExits = new RejectExits();

	/** Accepts every edge. */
	public static Predicate<WingedEdge> acceptAll() {
		return Filters.acceptAll();
	}

	/** Accepts every edge but exits. */
	public static Predicate<WingedEdge> rejectAllExits() {
		return s_rejectExits;
	}

	/**
	 * Accepts edges that are not doors, and the doors {@code doors} accepts. Doors are what may be
	 * dangerous to take: closed, or one-way against the occupant; {@code obeyOneway} says whether the
	 * occupant the filter is for keeps to one-way doors, and filters for occupants that do and that
	 * don't are not equal.
	 */
	public static Predicate<WingedEdge> filterDangerous(Predicate<WingedEdge> doors, boolean obeyOneway) {
		return new Dangerous(doors, obeyOneway);
	}

	private static final class RejectExits implements Predicate<WingedEdge>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean test(WingedEdge e) {
			return !e.isExit();
		}

		private Object readResolve() {
			return s_rejectExits;
		}
	}

	/**
	 * As a record, filters with equal doors and obeyOneway are equal and hash alike, provided
	 * doors has value equality too. test never reads obeyOneway; the flag only keeps the two kinds
	 * of occupant's filters apart.
	 */
	private record Dangerous(Predicate<WingedEdge> doors, boolean obeyOneway) implements Predicate<WingedEdge>, Serializable {
		@Override
		public boolean test(WingedEdge e) {
			return !e.isDoor() || doors.test(e);
		}
	}

	// ---- profile restrictions and elevators ------------------------------------------------------

	/** Accepts edges that are not doors, and door edges whose door node {@code doors} accepts. */
	public static Predicate<WingedEdge> filterDoors(Predicate<ANode> doors) {
		return new Doors(doors);
	}

	/**
	 * Accepts every edge but the doors into the given elevators' cars other than those listed for
	 * each: an occupant restricted so takes each elevator only at the listed doors' levels.
	 */
	public static Predicate<WingedEdge> restrictElevatorUseToFloor(Map<IElevator, Set<WingedEdge>> allowed) {
		// The map is copied, so later changes to the caller's map leave the filter unchanged. The
		// sets themselves are shared.
		return new ElevatorFloors(new LinkedHashMap<>(allowed));
	}

	private record Doors(Predicate<ANode> doors) implements Predicate<WingedEdge>, Serializable {
		@Override
		public boolean test(WingedEdge e) {
			return !e.isDoor() || doors.test(e.data.node);
		}
	}

	private record ElevatorFloors(Map<IElevator, Set<WingedEdge>> allowed) implements Predicate<WingedEdge>, Serializable {
		@Override
		public boolean test(WingedEdge e) {
			if (!e.isElevatorDoor())
				return true;
			// An elevator absent from the map is unrestricted. A listed elevator with an empty set
			// refuses every one of its doors.
			Set<WingedEdge> ok = allowed.get(e.data.node.elevatorDoorLevel.elevator);
			return ok == null || ok.contains(e);
		}
	}

	// ---- closed doors ----------------------------------------------------------------------------

	/** Refuses the edges of closed doors. */
	public static Predicate<WingedEdge> rejectAllClosedDoors() {
		return CLOSED_DOORS;
	}

	private static final Predicate<WingedEdge> CLOSED_DOORS = new RejectClosed();

	private static final class RejectClosed implements Predicate<WingedEdge>, java.io.Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean test(WingedEdge e) {
			return !e.isDoor() || !e.data.node.isPhysicallyClosed();
		}

		/**
		 * Keeps CLOSED_DOORS the single instance after deserialization.
		 */
		private Object readResolve() {
			return CLOSED_DOORS;
		}
	}

	// locally quickest

	/** Accepts the door edges of room (its edges leading out). */
	public static Predicate<WingedEdge> acceptRoomEdges(ANode room) {
		return new RoomEdges(room);
	}

	/**
	 * in says whether the room's door edges are accepted (true) or every other edge (false). A
	 * null room matches no edge, so its filter accepts nothing, or everything once negated.
	 */
	private record RoomEdges(ANode room, boolean in) implements Predicate<WingedEdge>, Serializable {
		RoomEdges(ANode room) {
			this(room, true);
		}

		@Override
		public boolean test(WingedEdge e) {
			return in == (e.isDoor() && room != null && (e.getNode1() == room || e.getNode2() == room));
		}

		/** The other edges (serializable, and equal for equal rooms, as the filters holding it must be). */
		@Override
		public Predicate<WingedEdge> negate() {
			return new RoomEdges(room, !in);
		}
	}
}
