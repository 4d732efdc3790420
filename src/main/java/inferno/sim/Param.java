package inferno.sim;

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
	// writers: occupant and summary output files (the engine's start sets them from the model's name)
	/** Whether all occupants' time histories go to one file (out_occ_detailed) or one file each (out_occ_individual). */
	public boolean occ_csv_file_as_one = true;
	/** The occupants' time-history file; the per-occupant file name, {id} standing for id and name. */
	public String out_occ_detailed, out_occ_individual;
	/** The occupants' summary file (one row per occupant at the end of the run). */
	public String out_occ_cumulative;
	/** Base of the snapshot and measurement-region file names. */
	public String out_snapshot_base;
	/** Whether measurement regions also report the speed toward the occupants' goals. */
	public boolean measurement_region_seekspeed;

	/** Where messages go. */
	public transient PrintStream out = System.out;
}
