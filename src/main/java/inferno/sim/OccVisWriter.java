package inferno.sim;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Writes the occupants' 3D time history. Header: int count, then per occupant of the run so far int
 * id, UTF name, float radius, float height (m). Frame: int count, then per occupant int id, float x, y,
 * z (m), float heading (rad from +x), byte state (0 moving, 1 waiting, 2 done).
 */
public class OccVisWriter extends AVisWriter {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(OccVisWriter.class.getName());
	/** The format version written first in the file. */
	public static final int VERSION = 1;

	/**
	 * @param fn the file, opened (empty) at once
	 * @param kb the simulation
	 */
	public OccVisWriter(String fn, KB kb) throws FileNotFoundException {
		super(fn, VERSION, 0);
	}

	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException {
		Collection<OccAgent> agents = kb.getAllAgentsEver();
		out.writeInt(agents.size());
		for (OccAgent a : agents) {
			out.writeInt(a.getOcc().id);
			out.writeUTF(a.getName());
			out.writeFloat((float) a.getOccupantRadius());
			out.writeFloat((float) a.getHeight());
		}
	}

	/** Writes the frame of time t showing agents, and its index entry. */
	public void writeFrame(KB kb, double t, List<OccAgent> agents) {
		try {
			long pos = getPos();
			DataOutputStream out = getStream();
			out.writeInt(agents.size());
			for (OccAgent a : agents) {
				Point3d p = a.getPos();
				Vector3d dir = a.getDirFacing();
				out.writeInt(a.getOcc().id);
				out.writeFloat((float) p.x);
				out.writeFloat((float) p.y);
				out.writeFloat((float) p.z);
				out.writeFloat((float) Math.atan2(dir.y, dir.x));
				out.writeByte(a.isDone() ? 2 : a.isWaiting(kb) ? 1 : 0);
			}
			writeFrameIx(t, pos);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}
}
