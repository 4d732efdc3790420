package common;

import thunderheadeng.util.VersionUtil;

/**
 * Stand-in for Pathfinder's licence manager, which talks to a licence server that does not exist here.
 * It always refuses: it never starts and never authorizes, whatever it is given.
 */
public class PathfinderLM implements VersionUtil.ILicense {
	private static final String NO_SERVER = "No licence server is available, so no licence can be had.";
	private static PathfinderLM s_instance;

	private String d_lastError = "The licence manager has not been started.";

	/** The editor's licence manager. */
	public static synchronized PathfinderLM getInstance() {
		if (s_instance == null)
			s_instance = new PathfinderLM();
		return s_instance;
	}

	/**
	 * Tries to start the licence manager with the licence settings in prefs.
	 * @return false: there is no licence server ({@link #getLastError()} says so)
	 */
	public static boolean startFromPrefs(PathfinderLM lm, Object prefs) {
		lm.d_lastError = NO_SERVER;
		return false;
	}

	@Override
	public String getDescription() {
		return "Pathfinder licence manager stand-in (no licence server)";
	}

	@Override
	public boolean isAuthorized() {
		return false;
	}

	@Override
	public String getLastError() {
		return d_lastError;
	}

	/** Releases the licence: none is ever held, so this only records that the manager is closed. */
	public void closeLM() {
		d_lastError = "The licence manager is closed.";
	}
}
