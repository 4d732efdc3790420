package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/**
 * A continuous distribution of a quantity with units.
 */
public interface ICurve extends IDistributedVal<UnitDouble> {
	/** The mean of the distribution. */
	UnitDouble getAvg();
}
