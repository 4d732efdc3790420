package thunderheadeng.util;

/**
 * Settings given on the Java command line ({@code -Dkey=value}), each read as the type of its
 * property's default: true/false for Boolean, a number for Long or Double, else the text.
 */
public final class SystemProps {
	/** Whether the setting prop is given on the command line. */
	public static boolean isDefined(IPropertySet.Prop<?> prop) {
		return System.getProperty(prop.key.toString()) != null;
	}

	/**
	 * The setting prop as given on the command line, or its default.
	 * @throws NumberFormatException if a number setting is not a number
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(IPropertySet.Prop<T> prop) {
		String s = System.getProperty(prop.key.toString());
		if (s == null)
			return prop.defVal;
		Object d = prop.defVal;
		if (d instanceof Boolean)
			return (T) Boolean.valueOf(s.trim());
		if (d instanceof Long || d == null && s.trim().matches("-?\\d+"))
			return (T) Long.valueOf(s.trim());
		if (d instanceof Double)
			return (T) Double.valueOf(s.trim());
		return (T) s;
	}
}
