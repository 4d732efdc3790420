package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One level an elevator serves: the car room on that floor, the door between the floor and the
 * car, and the transport edges that take occupants in the car to the elevator's target level.
 */
public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The elevator. */
	public final IElevator elevator;
	/** The car room at this level, and the door into it. */
	public final ANode room, door;
	/** The height of the car's floor at this level (m). */
	public final double z;
	/** Virtual edges from this level's car room to the target level's (none at the target level). */
	public final List<WingedEdge> transportEdges = new ArrayList<>();
	/** Set while the car stands open at this level to let its occupants out. */
	public boolean unloading;

	public ElevatorLevel(IElevator elevator, ANode room, ANode door, double z) {
		this.elevator = elevator;
		this.room = room;
		this.door = door;
		this.z = z;
	}

	/** Seconds from the car closing here to its door being open at target. */
	public double getDischargeTimeTot(ElevatorLevel target) {
		return 2 * elevator.getDoorTime() + elevator.getTravelTime(this, target);
	}

	/** Seconds from the car closing at target to its door being open here again. */
	public double getPickupTimeTot(ElevatorLevel target) {
		return 2 * elevator.getDoorTime() + elevator.getTravelTime(target, this);
	}
}
