package thunderheadeng.util;

/**
 * A wall-clock stopwatch, started when made.
 */
public class theTimer {
	private long d_start = System.nanoTime();

	/** Restarts the timer at zero. */
	public void reset() {
		d_start = System.nanoTime();
	}

	/** Seconds since the timer was made or last reset. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
