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

	/** The level above every profile's: occupants at it never wait on others (the cycle breaker leaves them out). */
	public static final int LOCALLY_HIGHEST_LEVEL = -1000;

	/** Orders priorities, most important (lowest) first, tie-break included. */
	public static int compareStrict(double a, double b) {
		return Double.compare(a, b);
	}

	/** Orders priority levels only (the tie-break ignored), most important first. */
	public static int compareLevels(double a, double b) {
		return Double.compare(Math.floor(a), Math.floor(b));
	}

	/** Whether p has been lifted to the locally highest level. */
	public static boolean isLocallyHighest(double p) {
		return p < LOCALLY_HIGHEST_LEVEL + 1;
	}
}
