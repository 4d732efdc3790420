package inferno.sim;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;

/**
 * Writes the occupants' time histories (CSV), kept in a simulation snapshot.
 */
public interface IOccDataWriter extends Closeable, Serializable {
	/** Opens the output file(s) named by p. */
	void open(Param p) throws FileNotFoundException;

	/** Closes the output file(s); errors are logged. */
	@Override
	void close();

	/** Writes the header rows. */
	void writeHeader();

	/** Writes a row per occupant at time t, then with removeFinished drops the occupants that are done. */
	void writeFrame(double t, boolean removeFinished);

	/** Adds occupants that appeared during the run, writing their row at time t. */
	void addAgents(double t, Collection<OccAgent> newAgents);
}
