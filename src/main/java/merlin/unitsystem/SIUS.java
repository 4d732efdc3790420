package merlin.unitsystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The SI unit system: the SI unit for each unit type.
 */
public final class SIUS {
	/** Unit type of lengths and distances (visibility, for one). */
	public static final int LENGTH = 0;
	/** Unit type of speeds. */
	public static final int VELOCITY = 1;

	private static final Unit[] s_units = { SI.METER, SI.METER.divide(SI.SECOND) };

	private SIUS() {
	}

	/** A value in the SI unit of the given unit type. */
	public static UnitDouble newud(double value, int unitType) {
		if (unitType < 0 || unitType >= s_units.length)
			throw new IllegalArgumentException("unknown unit type " + unitType);
		return new UnitDouble(value, s_units[unitType]);
	}
}
