package merlin.util;

/**
 * A set of option bits.
 */
public class BitOptions {
	private final int d_bits;

	/** @param bits the options that are on */
	public BitOptions(int bits) {
		d_bits = bits;
	}

	/** Whether any bit of the mask is on. */
	public boolean get(int mask) {
		return (d_bits & mask) != 0;
	}
}
