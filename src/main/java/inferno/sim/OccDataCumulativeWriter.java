package inferno.sim;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Writes the occupants' summary at the end of a run ({@link Param#out_occ_cumulative}): a quoted header
 * line, then one row per occupant of the run: id, name, completion time (empty if it did not complete)
 * and distance travelled.
 */
public final class OccDataCumulativeWriter {
	private OccDataCumulativeWriter() {
	}

	/** Opens the summary file named by p. */
	public static PrintStream open(Param p) throws FileNotFoundException {
		return Output.openTxtStream(p.out_occ_cumulative);
	}

	/** Writes the header and a row for every occupant kb has had. */
	public static void write(PrintStream out, KB kb, OccStats stats) {
		out.println("\"id\",\"name\",\"completion time(s)\",\"distance(m)\"");
		for (OccAgent a : kb.getAllAgentsEver()) {
			double t = stats.getCompletionTime(kb, a);
			out.printf(Locale.ROOT, "%d,%s,%s,%.3f%n", a.getOcc().id, RoomUsageWriter.quote(a.getName()),
					Double.isFinite(t) ? String.format(Locale.ROOT, "%.3f", t) : "", a.getOcc().totalDistanceMeters);
		}
	}

	/** Closes the file. */
	public static void close(PrintStream out) {
		Output.close(out);
	}
}
