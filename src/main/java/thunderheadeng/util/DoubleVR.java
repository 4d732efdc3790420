package thunderheadeng.util;

/**
 * The range of values a number input accepts.
 */
public class DoubleVR {
	private final double d_min;
	private final boolean d_inclusive;

	private DoubleVR(double min, boolean inclusive) {
		d_min = min;
		d_inclusive = inclusive;
	}

	/**
	 * Values above min.
	 * @param inclusive whether min itself is accepted
	 */
	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, inclusive);
	}

	/** Whether the value is in the range (NaN never is). */
	public boolean isValid(double v) {
		return d_inclusive ? v >= d_min : v > d_min;
	}

	/** Describes the range for an error message, e.g. "> 0". */
	public String describe() {
		return (d_inclusive ? ">= " : "> ") + d_min;
	}
}
