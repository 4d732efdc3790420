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
		// Clamping keeps the fraction below 1, so floor gives the level back. For example, level 3
		// with resolve 1 gives the double just below 4.0, not 4.0. A negative resolve counts as 0.
		return Math.min(level + Math.max(resolve, 0), Math.nextDown(level + 1.0));
	}

	/** The level from which an occupant never waits on others (the cycle breaker leaves it out). */
	public static final int LOCALLY_HIGHEST_LEVEL = 1000;

	/**
	 * Orders priorities highest first, tie-break included: negative when a goes before b, 0 only when
	 * they are the same value.
	 */
	public static int compareStrict(double a, double b) {
		// The arguments are swapped so that the higher priority sorts first.
		return Double.compare(b, a);
	}

	/** Orders priority levels highest first, the tie-break ignored. */
	public static int compareLevels(double a, double b) {
		// Only the integer parts are compared, so 3.2 and 3.9 tie.
		return Double.compare(Math.floor(b), Math.floor(a));
	}

	/** Whether p is at the locally highest level. */
	public static boolean isLocallyHighest(double p) {
		return p >= LOCALLY_HIGHEST_LEVEL;
	}
}
