package inferno.sim;

import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

/**
 * The elevators of a run. A car is called to a level by occupants waiting there to board it (an
 * elevator goal, or trying the shut door), or by occupants standing in its car room there. It opens
 * its door (the door into the car room), lets
 * occupants in up to its nominal load (the car room holds no more), closes once full or no one else
 * is boarding, travels to its target level with them and opens there until they have all left.
 */
public class ElevatorModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Seconds a car's door stays open at least. */
	public static final double DWELL_TIME = 2;

	private final List<Elevator> d_elevators = new ArrayList<>();

	/** The elevators. */
	public List<Elevator> getElevators() {
		return d_elevators;
	}

	/** The virtual edges that take occupants in level's car room to the target level (none for a null level). */
	public Collection<WingedEdge> getTransportEdges(ElevatorLevel level) {
		return level == null ? List.of() : level.transportEdges;
	}

	/** Seconds from the car closing at level to its door opening at the target level (0 at the target or for null). */
	public double getTransportTime(ElevatorLevel level) {
		if (level == null || level == level.elevator.getTargetLevel())
			return 0;
		return level.getDischargeTimeTot(level.elevator.getTargetLevel());
	}

	/** The elevator serving level. */
	public IElevator findElevator(ElevatorLevel level) {
		return level.elevator;
	}

	/** When the car is expected to stand open at level: now if it does. */
	public double getNextOpenTime(KB kb, ElevatorLevel level) {
		return ((Elevator) level.elevator).getNextOpenTime(kb.getCurrentSimTime(), level);
	}

	/** Runs every car for the step just taken (after the doors). */
	public void update(KB kb) {
		for (Elevator e : d_elevators)
			e.update(kb);
	}

	/** One elevator and its car's state. */
	public static class Elevator implements IElevator {
		private static final long serialVersionUID = 1L;

		private enum State {
			CLOSED, MOVING, OPEN
		}

		/** The model's name for it. */
		public final String name;
		private final List<ElevatorLevel> d_levels = new ArrayList<>();
		private ElevatorLevel d_target;
		private final int d_nominalLoad;
		private final double d_speed, d_doorTime;
		private State d_state = State.CLOSED;
		/** The level the car is at, or moving to; the level it left. */
		private ElevatorLevel d_at, d_from;
		/** When the car arrives (open) while moving; when its door may close while open. */
		private double d_tEvent;
		private final Set<ElevatorLevel> d_calls = new LinkedHashSet<>();

		/**
		 * @param nominalLoad occupants the car takes at most
		 * @param speed car speed between levels (m/s)
		 * @param doorTime seconds to open or close the door
		 */
		public Elevator(String name, int nominalLoad, double speed, double doorTime) {
			this.name = name;
			d_nominalLoad = nominalLoad;
			d_speed = speed;
			d_doorTime = doorTime;
		}

		/** Adds a level (the first added is where the car starts, shut); target marks the target level. */
		public void addLevel(ElevatorLevel level, boolean target) {
			d_levels.add(level);
			if (target)
				d_target = level;
			if (d_at == null)
				d_at = level;
			level.door.setClosed(true);
		}

		/** The levels, in the order added. */
		public List<ElevatorLevel> getLevels() {
			return d_levels;
		}

		@Override
		public int getNominalLoad() {
			return d_nominalLoad;
		}

		@Override
		public ElevatorLevel getTargetLevel() {
			return d_target;
		}

		@Override
		public double getTravelTime(ElevatorLevel a, ElevatorLevel b) {
			return Math.abs(a.z - b.z) / d_speed;
		}

		@Override
		public double getDoorTime() {
			return d_doorTime;
		}

		@Override
		public void call(ElevatorLevel level) {
			d_calls.add(level);
		}

		/** Whether the car stands open at level. */
		public boolean isOpenAt(ElevatorLevel level) {
			return d_state == State.OPEN && d_at == level;
		}

		double getNextOpenTime(double t, ElevatorLevel level) {
			if (isOpenAt(level))
				return t;
			if (d_state == State.MOVING && d_at == level)
				return d_tEvent;
			double t0 = d_state == State.MOVING ? d_tEvent : t;
			return t0 + (d_state == State.CLOSED ? 0 : d_doorTime) + getTravelTime(d_at, level) + d_doorTime;
		}

		void update(KB kb) {
			double t = kb.getCurrentSimTime() + kb.getDt();
			for (ElevatorLevel l : d_levels)
				if (l != d_target && l.room.getNumOccupants() > 0 && !(d_state == State.OPEN && d_at == l))
					d_calls.add(l);
			switch (d_state) {
			case MOVING:
				if (t >= d_tEvent)
					arrive(kb, t);
				break;
			case OPEN:
				int in = d_at.room.getNumOccupants();
				if (t < d_tEvent)
					break;
				if (d_at == d_target) {
					if (in == 0) {
						d_at.unloading = false;
						close();
					}
				} else if (in >= d_nominalLoad || !d_calls.contains(d_at)) {
					if (in > 0)
						depart(t, d_target);
					else
						close();
				}
				break;
			case CLOSED:
				ElevatorLevel next = null;
				for (ElevatorLevel l : d_calls)
					if (next == null || getTravelTime(d_at, l) < getTravelTime(d_at, next))
						next = l;
				if (next != null)
					depart(t, next);
				break;
			}
			d_calls.clear();
		}

		private void close() {
			d_at.door.setClosed(true);
			d_state = State.CLOSED;
		}

		/** Shuts the door (if open) and sets off to level, where it arrives and opens. */
		private void depart(double t, ElevatorLevel level) {
			double closing = d_state == State.OPEN ? d_doorTime : 0;
			d_at.door.setClosed(true);
			d_from = d_at;
			d_at = level;
			d_state = State.MOVING;
			d_tEvent = t + closing + getTravelTime(d_from, level) + d_doorTime;
		}

		/** The car reaches its level: its occupants come with it from the level it left, and it opens. */
		private void arrive(KB kb, double t) {
			if (d_from != d_at)
				for (OccAgent a : kb.getActiveAgents())
					if (a.getOcc().curNode == d_from.room)
						carry(kb, a, t);
			d_at.door.setClosed(false);
			d_at.unloading = d_at == d_target;
			d_state = State.OPEN;
			d_tEvent = t + DWELL_TIME;
		}

		/** Moves a in the car from the level left to the same place in the car at the level reached. */
		private void carry(KB kb, OccAgent a, double t) {
			Point3d p = new Point3d(a.getOcc().loc);
			p.z += d_at.z - d_from.z;
			Tri in = null, big = null;
			for (Tri tri : kb.getMesh().getTris())
				if (tri.node == d_at.room) {
					if (tri.containsExact(p))
						in = tri;
					if (big == null || tri.area() > big.area())
						big = tri;
				}
			if (in == null) {
				in = big;
				p = in.centroid();
			}
			a.getOcc().tri = in;
			a.getOcc().loc.set(p.x, p.y, in.zAt(p.x, p.y));
			a.moveToNode(kb, null, d_at.room, t);
		}
	}
}
