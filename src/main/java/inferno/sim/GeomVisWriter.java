package inferno.sim;

import inferno.data2.ANode;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the 3D time history of the geometry that changes: the doors. Header: int count, then per
 * door its UTF name. Frame: per door byte closed (1) or open (0) and int occupants queued at it.
 */
public class GeomVisWriter extends AVisWriter {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(GeomVisWriter.class.getName());
	/** The format version written first in the file. */
	public static final int VERSION = 1;

	/**
	 * @param fn the file, opened (empty) at once
	 */
	public GeomVisWriter(String fn) throws FileNotFoundException {
		super(fn, VERSION, 0);
	}

	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException {
		List<ANode> doors = kb.getDoorNodes();
		out.writeInt(doors.size());
		for (ANode d : doors)
			out.writeUTF(d.name);
	}

	/** Writes the frame of time t and its index entry. */
	public void writeFrame(KB kb, double t) {
		try {
			long pos = getPos();
			DataOutputStream out = getStream();
			for (ANode d : kb.getDoorNodes()) {
				out.writeByte(d.isPhysicallyClosed() ? 1 : 0);
				out.writeInt(d.doorQueue != null ? d.doorQueue.size() : 0);
			}
			writeFrameIx(t, pos);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}
}
