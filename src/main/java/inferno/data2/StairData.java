package inferno.data2;

import java.io.Serializable;

/**
 * The step geometry of a stair: the rise and the run (tread depth) of one step, in metres.
 */
public class StairData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_rise;
	private final double d_run;

	public StairData(double rise, double run) {
		d_rise = rise;
		d_run = run;
	}

	/** The slope of the stair, rise over run. */
	public double getSlope() {
		return d_rise / d_run;
	}
}
