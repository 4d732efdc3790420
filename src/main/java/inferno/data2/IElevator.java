package inferno.data2;

import java.io.Serializable;

/**
 * An elevator: a car serving several levels (a car room and its door on each), which takes the
 * occupants it picks up to its target (discharge) level.
 */
public interface IElevator extends Serializable {
	/** How many occupants the car takes at most. */
	int getNominalLoad();

	/** The level the car takes its occupants to. */
	ElevatorLevel getTargetLevel();

	/** Seconds the car takes to travel from level a to level b (doors not counted). */
	double getTravelTime(ElevatorLevel a, ElevatorLevel b);

	/** Seconds the car's door takes to open, or to close. */
	double getDoorTime();

	/** Someone waits at level for the car (called every step they wait). */
	void call(ElevatorLevel level);
}
