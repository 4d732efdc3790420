package thunderheadeng.util.filters;

import java.io.Serializable;

/**
 * A second-order IIR filter (direct form I) with the coefficients of R. Bristow-Johnson's "audio EQ cookbook".
 */
public class EQBiquadFilter implements ISignalFilter, Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_b0, d_b1, d_b2, d_a1, d_a2;
	private double d_x1, d_x2, d_y1, d_y2;

	private EQBiquadFilter(double b0, double b1, double b2, double a0, double a1, double a2, double init) {
		d_b0 = b0 / a0;
		d_b1 = b1 / a0;
		d_b2 = b2 / a0;
		d_a1 = a1 / a0;
		d_a2 = a2 / a0;
		d_x1 = d_x2 = d_y1 = d_y2 = init;
	}

	/**
	 * A low-pass filter.
	 * @param f0 cutoff frequency (Hz)
	 * @param fs sampling frequency (Hz)
	 * @param q quality factor
	 * @param init the steady input the filter starts from (its output stays init while fed init)
	 */
	public static EQBiquadFilter lfp(double f0, double fs, double q, double init) {
		double w0 = 2 * Math.PI * f0 / fs;
		double cos = Math.cos(w0);
		double alpha = Math.sin(w0) / (2 * q);
		return new EQBiquadFilter((1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha, init);
	}

	@Override
	public double filter(double x) {
		double y = d_b0 * x + d_b1 * d_x1 + d_b2 * d_x2 - d_a1 * d_y1 - d_a2 * d_y2;
		d_x2 = d_x1;
		d_x1 = x;
		d_y2 = d_y1;
		d_y1 = y;
		return y;
	}
}
