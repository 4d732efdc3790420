package inferno.sim;

import java.io.Serializable;

/**
 * The fire results the occupants' environment is sampled from: the time span they cover.
 */
public class FdsOutputData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_endTime;

	/**
	 * @param endTime the last time (s) the results hold
	 */
	public FdsOutputData(double endTime) {
		// The value is not checked. KB builds one with 0, meaning there are no fire results after
		// time 0.
		d_endTime = endTime;
	}

	/** The last time (s) the results hold; later, environment values are not known. */
	public double getEndTime() {
		return d_endTime;
	}
}
