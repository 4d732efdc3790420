package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/**
 * A continuous distribution of a quantity with units.
 */
public interface ICurve extends IDistributedVal<UnitDouble> {
	/** The mean of the distribution. */
	UnitDouble getAvg();

	/** The smallest value the distribution gives. */
	UnitDouble getMin();

	/** The largest value the distribution gives. */
	UnitDouble getMax();
}
