package merlin.data.egress.scripting;

import merlin.data.AssistedEvacTeam;
import merlin.data.NamedObj;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An occupant behaviour: the sequence of goals an occupant follows. */
public class Behavior extends NamedObj {
	static final long serialVersionUID = 1L;

	/**
	 * One goal of a behaviour: leave through exit doors (none listed: any exit), reach a refuge room,
	 * assist the clients of a team, or ride an elevator.
	 */
	public static class Goal implements Serializable {
		static final long serialVersionUID = 1L;

		/** The exits allowed, for an exit goal (empty: any). */
		public final List<Door> exits;
		/** The refuge room, for a refuge goal; null for an exit goal. */
		public final Room refuge;
		/** The team whose clients to assist, for an assist goal; else null. */
		public final AssistedEvacTeam team;
		/** The elevator to ride to its target level, for an elevator goal; else null. */
		public final Elevator elevator;

		private Goal(List<Door> exits, Room refuge, AssistedEvacTeam team, Elevator elevator) {
			this.exits = exits;
			this.refuge = refuge;
			this.team = team;
			this.elevator = elevator;
		}

		/** Assist the clients of team until none is left needing help. */
		public static Goal assist(AssistedEvacTeam team) {
			return new Goal(Collections.emptyList(), null, team, null);
		}

		/** Ride elevator to its target level. */
		public static Goal elevator(Elevator elevator) {
			return new Goal(Collections.emptyList(), null, null, elevator);
		}

		/** Leave through one of exits (any exit if none). */
		public static Goal exit(Door... exits) {
			return new Goal(List.of(exits), null, null, null);
		}

		/** Go to room and stay there: a refuge reached. */
		public static Goal refuge(Room room) {
			return new Goal(Collections.emptyList(), room, null, null);
		}
	}

	private List<Goal> d_goals = new ArrayList<>();

	/** A new Behavior called {@code name}. */
	public Behavior(String name) {
		super(name);
	}

	/** The goals, in order. */
	public List<Goal> getGoals() {
		return Collections.unmodifiableList(d_goals);
	}

	/** Appends a goal (copy on write: clones keep their list). */
	public void addGoal(Goal g) {
		d_goals = new ArrayList<>(d_goals);
		d_goals.add(g);
		changedEvt();
	}
}
