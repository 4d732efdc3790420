package inferno;

import java.io.File;

import thunderheadeng.util.IPropertySet.Prop;

/**
 * The simulator's settings: what its outputs include (given as {@code -Dkey=value}, read through
 * {@code SystemProps}) and where its preferences file is.
 */
public final class InfernoPrefs {
	/** Whether snapshots are written during the run. */
	public static final Prop<Boolean> INCLUDE_SNAPSHOT = new Prop<>("inferno.include_snapshot", true);
	/** Whether the performance report (time per part of the step) is written. */
	public static final Prop<Boolean> INCLUDE_POUT = new Prop<>("inferno.include_pout", true);
	/** Whether the summary gives the startup and CPU times. */
	public static final Prop<Boolean> INCLUDE_TOUT = new Prop<>("inferno.include_tout", true);
	/** A session id the 3D result files carry instead of a new one. */
	public static final Prop<Long> SID_OVERRIDE = new Prop<>("inferno.sid_override", null);

	/** The preferences file: licence settings and the like. */
	public static final File PREFS_FILE = new File(System.getProperty("user.home"), ".pathfinder/inferno.properties");

	private InfernoPrefs() {
	}
}
