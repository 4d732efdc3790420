package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * Run settings of a simulation (public fields, defaults as a new model has them).
 */
public class Param implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Steering mode (true) or SFPE mode (false). */
	public boolean reactive_steering = true;
	/** Whether occupants may not overlap. */
	public boolean handle_collisions = true;
	/** Time step (s). */
	public double dt_init = 0.025;
	/** Seconds between updates of the door queue estimates. */
	public double door_queue_update_interval = 1.0;
	/** Bounds (s) on how often an occupant re-evaluates its choice of door. */
	public double min_repath_dt = 1.0, max_repath_dt = 5.0;
	/** Seconds over which an occupant's average speed is taken. */
	public double local_speed_avg_time = 2.0;
	/** Fraction by which a door-to-goal estimate may be off before it is recomputed. */
	public double local_tail_tol_frac = 0.1;
	/** Cut-off frequency (Hz) and quality of the low-pass filter on observed door flow rates. */
	public double door_flowrate_f0 = 0.1, door_flowrate_Q = 0.707;
	// the occupants' summary and the measurement regions
	/** The occupants' summary file (one row per occupant at the end of the run). */
	public String out_occ_cumulative;
	/** Whether measurement regions also report the speed toward the occupants' goals. */
	public boolean measurement_region_seekspeed;

	/** Where messages go. */
	public transient PrintStream out = System.out;

	// the run and its outputs
	/** Folder of the model run, and the model file's name in it. */
	public String dir, input;
	/** Output files (named after the model by {@link #setOutputs}). */
	public String out_results, out_occ_time_history, out_geom_time_history, out_room_usage, out_door_usage,
			out_summary, out_performance, out_occ_detailed, out_occ_individual;
	/** Output file names without their extension: the snapshot's. */
	public String out_snapshot_base;
	/** Files the results index names beside the outputs: the editor's imported geometry and views files of the model, where they exist (else null). */
	public String imported_geom, views;
	/** Whether occupant CSV data goes to one file (true) or a file per occupant. */
	public boolean occ_csv_file_as_one = true;
	/** Whether the debug view is open. */
	public boolean show_vis;
	/** Whether the run stops once every occupant is out and no source will add more. */
	public boolean shutdown_empty = true;
	/** Whether the run keeps pace with the wall clock. */
	public boolean realtime;
	/** Seconds between frames of the 3D results, rows of the CSV results and snapshots (0: none). */
	public double dt_vis = 0.25, dt_csv_data = 1.0, dt_snapshot;
	/** Wall-clock seconds between progress reports. */
	public double dt_wall_meta = 1.0;
	/** Simulation time at which the run stops (s; 0: no limit). */
	public double max_time;
	/** Largest difference (m) of body radii taken as the same size when the mesh is prepared. */
	public double max_trim_error = 0.01;
	/** Milliseconds to sleep every step (slows the run down for watching). */
	public long slower;
	/** Where errors go. */
	public transient PrintStream err = System.err;

	/**
	 * Names every output after the model file: base name plus a suffix, in folder dir.
	 */
	public void setOutputs(String dir, String modelFile) {
		this.dir = dir;
		input = modelFile;
		// Only a trailing ".pth" is dropped: model "a.pth" in folder "run" gives base "run/a" and
		// results "run/a.pfr". Any other extension stays, as in "a.txt.pfr".
		String base = new File(dir, modelFile.replaceFirst("\\.pth$", "")).getPath();
		out_results = base + ".pfr";
		out_occ_time_history = base + "_occ.bin";
		out_geom_time_history = base + "_geom.bin";
		out_room_usage = base + "_rooms.csv";
		out_door_usage = base + "_doors.csv";
		out_summary = base + "_summary.txt";
		out_performance = base + "_performance.txt";
		out_occ_detailed = base + "_occupants_detailed.csv";
		// This name keeps a literal {id} placeholder.
		out_occ_individual = base + "_occupant_{id}.csv";
		out_snapshot_base = base;
		out_occ_cumulative = base + "_occupants_summary.csv";
		// These files are looked for on disk only when this method runs, so a file made later is
		// not named until setOutputs is called again.
		imported_geom = new File(base + ".geom").exists() ? base + ".geom" : null;
		views = new File(base + "_views.json").exists() ? base + "_views.json" : null;
	}

	/**
	 * The streams are transient, so deserializing leaves them null. They are set back to the
	 * standard streams, and any redirection made before saving is lost.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		out = System.out;
		err = System.err;
	}
}
