package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/**
 * A distribution whose values lie between a minimum and a maximum.
 */
public abstract class ABoundedCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_min, d_max;

	protected ABoundedCurve(UnitDouble min, UnitDouble max) {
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
}
