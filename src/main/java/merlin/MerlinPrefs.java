package merlin;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * The editor's user preferences, kept with java.util.prefs under the node {@code merlin}
 * (or the node named by the system property {@code merlin.prefs.node}), with defaults.
 */
public final class MerlinPrefs {
	/** The folder last used to open or save a file. */
	public static final String OPEN_DIR_PREF = "OpenDir";
	/** The largest distance (m) between a curved edge and its tessellation. */
	public static final String DISPLAY_EDGE_ERROR = "DisplayEdgeError";
	/** The largest distance (m) between a curved face and its tessellation. */
	public static final String DISPLAY_FACE_ERROR = "DisplayFaceError";
	/** Whether Check for Updates opens when the editor starts. */
	public static final String CHECK_UPDATES_ON_START = "CheckUpdatesOnStart";

	private static final Map<String, String> s_defaults = new HashMap<>();
	static {
		s_defaults.put(OPEN_DIR_PREF, System.getProperty("user.dir"));
		s_defaults.put(DISPLAY_EDGE_ERROR, "0.01");
		s_defaults.put(DISPLAY_FACE_ERROR, "0.01");
		s_defaults.put(CHECK_UPDATES_ON_START, "false");
	}

	private MerlinPrefs() {
	}

	private static Preferences node() {
		return Preferences.userRoot().node(System.getProperty("merlin.prefs.node", "merlin"));
	}

	/** The stored value of key, or its default (null when it has none). */
	public static String getString(String key) {
		return node().get(key, s_defaults.get(key));
	}

	/** The stored value of key as a number, or its default. */
	public static double getDouble(String key) {
		return Double.parseDouble(getString(key));
	}

	/** Stores value under key. */
	public static void putString(String key, String value) {
		node().put(key, value);
	}
}
