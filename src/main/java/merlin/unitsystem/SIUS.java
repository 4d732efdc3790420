package merlin.unitsystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The SI unit system: the SI unit for each unit type.
 */
public final class SIUS {
	/** Unit type of speeds. */
	public static final int VELOCITY = 0;

	private static final Unit[] s_units = { SI.METER.divide(SI.SECOND) };

	private SIUS() {
	}

	/** A value in the SI unit of the given unit type. */
	public static UnitDouble newud(double value, int unitType) {
		if (unitType < 0 || unitType >= s_units.length)
			throw new IllegalArgumentException("unknown unit type " + unitType);
		return new UnitDouble(value, s_units[unitType]);
	}
}
