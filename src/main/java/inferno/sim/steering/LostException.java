package inferno.sim.steering;

/**
 * Thrown when an occupant's path planner finds no way to its goal from where it stands.
 */
public class LostException extends Exception {
	private static final long serialVersionUID = 1L;

	public LostException() {
		super("no path to the goal");
	}
}
