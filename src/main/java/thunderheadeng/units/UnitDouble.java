package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/**
 * An immutable value with its unit of measure.
 */
public class UnitDouble implements Comparable<UnitDouble>, Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	/** The unit the value was given in. */
	public Unit getUnit() {
		return d_unit;
	}

	/** The value converted to the given unit. */
	public double getValue(Unit unit) {
		return d_unit.getConverterTo(unit).convert(d_value);
	}

	/** The value converted to the given unit. */
	public double get(Unit unit) {
		return getValue(unit);
	}

	/** The sum, in this value's unit. */
	public UnitDouble add(UnitDouble that) {
		return new UnitDouble(d_value + that.getValue(d_unit), d_unit);
	}

	/** The difference, in this value's unit. */
	public UnitDouble sub(UnitDouble that) {
		return new UnitDouble(d_value - that.getValue(d_unit), d_unit);
	}

	/** This value times a factor. */
	public UnitDouble scale(double f) {
		return new UnitDouble(d_value * f, d_unit);
	}

	/** Whether this is less than that by more than tol (in this unit). */
	public boolean lt(UnitDouble that, double tol) {
		return d_value < that.getValue(d_unit) - tol;
	}

	/** Whether this is greater than that by more than tol (in this unit). */
	public boolean gt(UnitDouble that, double tol) {
		return d_value > that.getValue(d_unit) + tol;
	}

	@Override
	public int compareTo(UnitDouble that) {
		return Double.compare(d_value, that.getValue(d_unit));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UnitDouble))
			return false;
		UnitDouble u = (UnitDouble) o;
		return d_unit.equals(u.d_unit) && d_value == u.d_value;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_value) * 31 + d_unit.hashCode();
	}

	@Override
	public String toString() {
		return d_value + " " + d_unit;
	}
}
