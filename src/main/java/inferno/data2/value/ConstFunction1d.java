/*
 * Returns the value fixed at construction for every x, whatever x is.
 */
package inferno.data2.value;

/**
 * A function with the same value everywhere.
 */
public class ConstFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	private final double d_value;

	public ConstFunction1d(double value) {
		d_value = value;
	}

	@Override
	public double get(double x) {
		return d_value;
	}

	@Override
	public boolean equals(Object o) {
		// Double.compare treats NaN as equal to NaN and 0.0 as unlike -0.0, which keeps equals
		// consistent with Double.hashCode below.
		return o instanceof ConstFunction1d && Double.compare(((ConstFunction1d) o).d_value, d_value) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_value);
	}
}
