package thunderheadeng.util.stat;

import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A normal distribution with a mean and standard deviation, truncated to [min, max].
 */
public class StdNormCurve extends ABoundedCurve {
	private static final long serialVersionUID = 1L;
	private static final int MAX_TRIES = 100;

	private final UnitDouble d_avg, d_stdDev;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev) {
		super(min, max);
		d_avg = avg;
		d_stdDev = stdDev;
	}

	@Override
	public UnitDouble getAvg() {
		return d_avg;
	}

	/** The standard deviation of the untruncated distribution. */
	public UnitDouble getStdDev() {
		return d_stdDev;
	}

	@Override
	public UnitDouble getValue(Random rgen) {
		Unit u = d_avg.getUnit();
		return new UnitDouble(sample(rgen, d_avg.get(u), d_stdDev.get(u), getMin().get(u), getMax().get(u)), u);
	}

	/**
	 * A draw from the normal distribution (mu, sigma) within [lo, hi], by rejection; if the
	 * interval is too far in the tail for that, mu clamped to it.
	 */
	static double sample(Random rgen, double mu, double sigma, double lo, double hi) {
		if (sigma > 0) {
			for (int i = 0; i < MAX_TRIES; i++) {
				double x = mu + sigma * rgen.nextGaussian();
				if (x >= lo && x <= hi)
					return x;
			}
		}
		return Math.max(lo, Math.min(hi, mu));
	}
}
