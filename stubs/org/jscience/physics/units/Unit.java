/*
 * Stand-in for the JScience 3 unit API (org.jscience.physics.units) that the project imports.
 * Maven Central serves only JScience 4, whose units live in another package. A unit here is a
 * scale factor to the SI base units and the exponents of those base units; conversions are real.
 */
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A unit of measure: a factor that takes a value in this unit to the SI base units, and the
 * exponents of the base units (metre, second, kilogram, radian).
 */
public class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The dimensionless unit. */
	public static final Unit ONE = new Unit("", 1, new int[4]);

	private final String d_symbol;
	private final double d_factor;
	private final int[] d_dims;

	Unit(String symbol, double factor, int[] dims) {
		d_symbol = symbol;
		d_factor = factor;
		d_dims = dims;
	}

	static Unit base(String symbol, int dim) {
		int[] dims = new int[4];
		dims[dim] = 1;
		return new Unit(symbol, 1, dims);
	}

	/** This unit scaled by a factor, under a new symbol. */
	Unit scaled(String symbol, double factor) {
		return new Unit(symbol, d_factor * factor, d_dims);
	}

	/** This unit to the power n. */
	public Unit pow(int n) {
		int[] dims = new int[d_dims.length];
		for (int i = 0; i < dims.length; i++)
			dims[i] = d_dims[i] * n;
		return new Unit(d_symbol + "^" + n, Math.pow(d_factor, n), dims);
	}

	/** The quotient of this unit by another. */
	public Unit divide(Unit that) {
		int[] dims = new int[d_dims.length];
		for (int i = 0; i < dims.length; i++)
			dims[i] = d_dims[i] - that.d_dims[i];
		return new Unit(d_symbol + "/" + that.d_symbol, d_factor / that.d_factor, dims);
	}

	/** Whether values of this unit can be converted to the other. */
	public boolean isCompatible(Unit that) {
		return Arrays.equals(d_dims, that.d_dims);
	}

	/** A converter from this unit to another of the same dimension. */
	public Converter getConverterTo(Unit that) {
		if (!isCompatible(that))
			throw new IllegalArgumentException(this + " is not compatible with " + that);
		// This stub converts only by a ratio of scale factors, while JScience 3 also has offset
		// converters.
		final double f = d_factor / that.d_factor;
		return new Converter() {
			@Override
			public double convert(double x) {
				return x * f;
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Unit))
			return false;
		Unit u = (Unit) o;
		return u.d_factor == d_factor && Arrays.equals(u.d_dims, d_dims);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_factor) * 31 + Arrays.hashCode(d_dims);
	}

	@Override
	public String toString() {
		return d_symbol;
	}

	/** Converts values between two units. */
	public interface Converter {
		/**
		 * This stub offers only convert, while the JScience 3 converter also inverts and
		 * concatenates.
		 */
		double convert(double x);
	}
}
