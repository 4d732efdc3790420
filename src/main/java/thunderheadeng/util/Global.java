package thunderheadeng.util;

/**
 * Formatting shared by the tools' windows.
 */
public final class Global {
	/**
	 * @return v with two decimals, for display
	 */
	public static String format(double v) {
		return String.format("%.2f", v);
	}
}
