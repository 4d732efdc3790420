package thunderheadeng.util.filters;

import java.io.Serializable;

/** A biquad (two-pole, two-zero) filter, with the audio-EQ-cookbook low-pass design. */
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
	 * A low-pass filter with cut-off f0 (Hz) for samples at fs (Hz) and quality Q, at rest at value
	 * init (as if it had been fed init for ever).
	 */
	public static EQBiquadFilter lfp(double f0, double fs, double Q, double init) {
		double w0 = 2 * Math.PI * f0 / fs, c = Math.cos(w0), alpha = Math.sin(w0) / (2 * Q);
		return new EQBiquadFilter((1 - c) / 2, 1 - c, (1 - c) / 2, 1 + alpha, -2 * c, 1 - alpha, init);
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
