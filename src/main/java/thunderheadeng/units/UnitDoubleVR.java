package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;

/**
 * The range of values a quantity input accepts, given in one unit.
 */
public class UnitDoubleVR {
	private final DoubleVR d_range;
	private final Unit d_unit;

	private UnitDoubleVR(DoubleVR range, Unit unit) {
		d_range = range;
		d_unit = unit;
	}

	/**
	 * Quantities above min (in unit).
	 * @param inclusive whether min itself is accepted
	 */
	public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
		return new UnitDoubleVR(DoubleVR.above(min, inclusive), unit);
	}

	/** The unit the range is given in. */
	public Unit getUnit() {
		return d_unit;
	}

	/** Whether the quantity is in the range. */
	public boolean isValid(UnitDouble v) {
		return d_range.isValid(v.getValue(d_unit));
	}

	/** Describes the range for an error message, e.g. "> 0.0 s". */
	public String describe() {
		return d_range.describe() + " " + d_unit;
	}
}
