package merlin.data.egress.elevators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import merlin.data.NamedObj;
import merlin.data.egress.geom.Door;
import merlin.data.egress.geom.Room;

/**
 * An elevator: on each floor it serves, a car room (one above the other) and the door into it;
 * it takes the occupants it picks up to its target (discharge) level.
 */
public class Elevator extends NamedObj {
	static final long serialVersionUID = 1L;

	/** One level: the car room on a floor and the door between the floor and the car. */
	public static class Level implements Serializable {
		static final long serialVersionUID = 1L;

		public final Room room;
		public final Door door;

		public Level(Room room, Door door) {
			this.room = room;
			this.door = door;
		}
	}

	private List<Level> d_levels = new ArrayList<>();
	private int d_targetIx;
	private int d_nominalLoad = 10;
	private double d_speed = 1.5, d_doorTime = 3;

	/** A new Elevator called {@code name}. */
	public Elevator(String name) {
		super(name);
	}

	/** The levels, the car's starting level first. */
	public List<Level> getLevels() {
		return d_levels;
	}

	/** Adds a level; target makes it the level the car takes occupants to. */
	public void addLevel(Room room, Door door, boolean target) {
		d_levels = new ArrayList<>(d_levels);
		if (target)
			d_targetIx = d_levels.size();
		d_levels.add(new Level(room, door));
		changedEvt();
	}

	/** The index of the target level in {@link #getLevels()}. */
	public int getTargetIx() {
		return d_targetIx;
	}

	/** Occupants the car takes at most. */
	public int getNominalLoad() {
		return d_nominalLoad;
	}

	/** Car speed between levels, m/s. */
	public double getSpeed() {
		return d_speed;
	}

	/** Seconds the door takes to open, or to close. */
	public double getDoorTime() {
		return d_doorTime;
	}

	/** Sets the car's load (occupants), speed (m/s) and door time (s). */
	public void setCar(int nominalLoad, double speed, double doorTime) {
		d_nominalLoad = nominalLoad;
		d_speed = speed;
		d_doorTime = doorTime;
		changedEvt();
	}
}
