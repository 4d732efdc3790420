package thunderheadeng.util.stat;

import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A log-normal distribution given by the mean and standard deviation of the value itself,
 * truncated to [min, max]. A mean that is not positive, or no spread, gives the mean clamped to
 * [min, max].
 */
public class LogNormCurve extends ABoundedCurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_avg, d_stDev;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stDev) {
		super(min, max);
		d_avg = avg;
		d_stDev = stDev;
	}

	@Override
	public UnitDouble getAvg() {
		return d_avg;
	}

	/** The standard deviation of the untruncated distribution. */
	public UnitDouble getStDev() {
		return d_stDev;
	}

	@Override
	public UnitDouble getValue(Random rgen) {
		Unit u = d_avg.getUnit();
		double m = d_avg.get(u), s = d_stDev.get(u), lo = getMin().get(u), hi = getMax().get(u);
		if (!(m > 0) || !(s > 0))
			return new UnitDouble(Math.max(lo, Math.min(hi, m)), u);
		// parameters of the underlying normal: sigma^2 = ln(1 + s^2/m^2), mu = ln m - sigma^2/2
		double var = Math.log1p(s * s / (m * m));
		double mu = Math.log(m) - var / 2;
		double logLo = lo > 0 ? Math.log(lo) : Double.NEGATIVE_INFINITY;
		return new UnitDouble(Math.exp(StdNormCurve.sample(rgen, mu, Math.sqrt(var), logLo, Math.log(hi))), u);
	}
}
