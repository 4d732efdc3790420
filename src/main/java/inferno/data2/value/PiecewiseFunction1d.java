package inferno.data2.value;

import java.util.Arrays;

/**
 * A piecewise linear function through points (x[i], y[i]), x in ascending order. Outside the
 * points it either continues the first or last segment (extrapolate) or keeps the end value.
 */
public class PiecewiseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	private final double[] d_x;
	private final double[] d_y;
	private final boolean d_extrapolate;

	/**
	 * @param x abscissas, ascending
	 * @param y ordinates, one per abscissa
	 * @param extrapolate whether to continue the end segments beyond the points (else clamp)
	 */
	public PiecewiseFunction1d(double[] x, double[] y, boolean extrapolate) {
		if (x.length != y.length || x.length == 0)
			throw new IllegalArgumentException("need as many x as y values, at least one");
		for (int i = 1; i < x.length; i++)
			if (x[i] < x[i - 1])
				throw new IllegalArgumentException("x values must ascend: " + Arrays.toString(x));
		d_x = x.clone();
		d_y = y.clone();
		d_extrapolate = extrapolate;
	}

	/** A function from pairs x0, y0, x1, y1, ... */
	public static PiecewiseFunction1d newFunction(boolean extrapolate, double... xyPairs) {
		if (xyPairs.length % 2 != 0)
			throw new IllegalArgumentException("odd number of values for x,y pairs");
		double[] x = new double[xyPairs.length / 2];
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = xyPairs[2 * i];
			y[i] = xyPairs[2 * i + 1];
		}
		return new PiecewiseFunction1d(x, y, extrapolate);
	}

	@Override
	public double get(double x) {
		int n = d_x.length;
		if (n == 1)
			return d_y[0];
		if (x <= d_x[0])
			return d_extrapolate ? at(0, x) : d_y[0];
		if (x >= d_x[n - 1])
			return d_extrapolate ? at(n - 2, x) : d_y[n - 1];
		int i = 1;
		while (d_x[i] < x)
			i++;
		return at(i - 1, x);
	}

	/** The value at x on the line through points i and i+1. */
	private double at(int i, double x) {
		double dx = d_x[i + 1] - d_x[i];
		if (dx == 0)
			return d_y[i + 1];
		return d_y[i] + (x - d_x[i]) / dx * (d_y[i + 1] - d_y[i]);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PiecewiseFunction1d))
			return false;
		PiecewiseFunction1d f = (PiecewiseFunction1d) o;
		return f.d_extrapolate == d_extrapolate && Arrays.equals(f.d_x, d_x) && Arrays.equals(f.d_y, d_y);
	}

	@Override
	public int hashCode() {
		return (Arrays.hashCode(d_x) * 31 + Arrays.hashCode(d_y)) * 2 + (d_extrapolate ? 1 : 0);
	}
}
