package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * A distribution that always gives the same value.
 */
public class ConstantCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_val;

	public ConstantCurve(UnitDouble val) {
		d_val = val;
	}

	@Override
	public UnitDouble getValue(Random rgen) {
		return d_val;
	}

	@Override
	public UnitDouble getAvg() {
		return d_val;
	}

	/** The value, which is also the minimum. */
	@Override
	public UnitDouble getMin() {
		return d_val;
	}

	/** The value, which is also the maximum. */
	@Override
	public UnitDouble getMax() {
		return d_val;
	}
}
