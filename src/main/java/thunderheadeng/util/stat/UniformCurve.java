package thunderheadeng.util.stat;

import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A uniform distribution between a minimum and a maximum.
 */
public class UniformCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_min;
	private final UnitDouble d_max;

	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}

	/** The smallest value. */
	public UnitDouble getMin() {
		return d_min;
	}

	/** The largest value. */
	public UnitDouble getMax() {
		return d_max;
	}

	@Override
	public UnitDouble getAvg() {
		return d_min.add(d_max).scale(0.5);
	}

	@Override
	public UnitDouble getValue(Random rgen) {
		Unit u = d_min.getUnit();
		double lo = d_min.get(u);
		return new UnitDouble(lo + (d_max.get(u) - lo) * rgen.nextDouble(), u);
	}
}
