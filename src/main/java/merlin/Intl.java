package merlin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translation of user-visible strings. A string is looked up in the optional resource bundle
 * {@code merlin/intl} for the default locale; without a translation the string itself is used.
 */
public final class Intl {
	private static final ResourceBundle s_bundle = loadBundle();

	private Intl() {
	}

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle("merlin.intl");
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/** The translation of s, or s when there is none. */
	public static String intl(String s) {
		if (s_bundle != null && s_bundle.containsKey(s))
			return s_bundle.getString(s);
		return s;
	}
}
