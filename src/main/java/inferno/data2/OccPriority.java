package inferno.data2;

/**
 * Occupant priority as one double: the integer part is the profile's priority level, the fraction
 * in [0, 1) breaks ties between occupants of one level.
 */
public final class OccPriority {
	private OccPriority() {
	}

	/** The priority of an occupant of {@code level} with tie-break value {@code resolve} in [0, 1]. */
	public static double init(int level, double resolve) {
		return level + Math.min(Math.max(resolve, 0), Math.nextDown(1.0));
	}
}
