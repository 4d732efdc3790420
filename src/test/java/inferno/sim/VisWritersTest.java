package inferno.sim;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The 3D result files of a run of the example model: header, frames and the frame index. */
public class VisWritersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Reads the index entries (frame offset, time) of the first index block of a file of data. */
	private static List<double[]> index(byte[] data, int blockPos) {
		List<double[]> ix = new ArrayList<>();
		// Layout: 8 bytes are skipped, then entries follow. Each entry is a length byte n, n bytes
		// of little-endian frame offset and a big-endian float time. A zero length byte ends the
		// list. For example, n = 2 with bytes 0x10 0x02 gives offset 0x0210 = 528.
		int p = blockPos + 8;
		while (data[p] != 0) {
			int n = data[p++];
			long off = 0;
			for (int i = 0; i < n; i++)
				off |= (data[p++] & 0xffL) << (8 * i);
			float t = Float.intBitsToFloat(((data[p] & 0xff) << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff));
			p += 4;
			ix.add(new double[] { off, t });
		}
		return ix;
	}

	/**
	 * The occupant and geometry files start with version, flags, the session id given on the command
	 * line and their headers; their index names each frame's time and where it starts.
	 */
	@Test
	public void visFilesHoldFrameIndex() throws Exception {
		// The writers take this as the session id. It is cleared in the finally block so later
		// tests do not see it.
		System.setProperty("inferno.sid_override", "1234");
		KB kb = SimDriver.importWorld(MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker()), false, false);
		File of = tmp.newFile("m_occ.bin"), gf = tmp.newFile("m_geom.bin");
		OccVisWriter ow = new OccVisWriter(of.getPath(), kb);
		GeomVisWriter gw = new GeomVisWriter(gf.getPath());
		try {
			SimDriver sim = new SimDriver(kb);
			ow.writeHeader(kb);
			gw.writeHeader(kb);
			double next = 0;
			boolean finished = false;
			while (true) {
				double t = kb.getCurrentSimTime();
				// A frame is written every 5 s of sim time, plus one more once no agent is active,
				// so the last frame shows the end state.
				if (t >= next || finished) {
					ow.writeFrame(kb, t, kb.getAgents());
					gw.writeFrame(kb, t);
					next += 5;
				}
				if (finished)
					break;
				sim.step();
				finished = kb.getActiveAgents().isEmpty();
			}
		} finally {
			ow.close();
			gw.close();
			System.clearProperty("inferno.sid_override");
		}

		byte[] data = Files.readAllBytes(of.toPath());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		assertEquals(OccVisWriter.VERSION, in.readInt());
		// Flags are not checked.
		in.readInt();
		assertEquals(1234, in.readLong());
		int n = in.readInt();
		assertEquals(7, n);
		// One header entry per agent: its index, its name and two floats.
		for (int i = 0; i < n; i++) {
			assertEquals(i, in.readInt());
			in.readUTF();
			in.readFloat();
			in.readFloat();
		}
		assertEquals(30 * 1024, in.readInt());
		// The index block starts where the header ends. The bytes read so far are the data length
		// less what is still available.
		int blockPos = data.length - in.available();
		List<double[]> ix = index(data, blockPos);
		assertTrue(ix.size() > 2);
		OccAgent a0 = kb.getAgents().get(0);
		for (int k = 0; k < ix.size(); k++) {
			DataInputStream f = new DataInputStream(new ByteArrayInputStream(data, (int) ix.get(k)[0], 64));
			// Every frame starts with the agent count and a zero.
			assertEquals(7, f.readInt());
			assertEquals(0, f.readInt());
			if (k == ix.size() - 1)
				assertEquals(a0.getPos().x, f.readFloat(), 1e-5);
			// Frames fall on multiples of 5 s. The last one is written at the finish time, which
			// lies anywhere before the next multiple, so it is only held to within 5 s.
			assertEquals(k * 5.0, ix.get(k)[1], k < ix.size() - 1 ? 1e-3 : 5);
		}

		byte[] geom = Files.readAllBytes(gf.toPath());
		in = new DataInputStream(new ByteArrayInputStream(geom, 16, geom.length - 16));
		assertEquals(2, in.readInt());
		// The 12 covers the int just read, the two 2-byte UTF length prefixes and 4 more bytes.
		// String.length equals the byte count only for ASCII names.
		int skip = in.readUTF().length() + in.readUTF().length() + 12;
		List<double[]> gix = index(geom, 16 + skip);
		assertEquals(ix.size(), gix.size());
		in = new DataInputStream(new ByteArrayInputStream(geom, (int) gix.get(gix.size() - 1)[0], 10));
		// The last geometry frame starts with a zero byte and a zero int.
		assertEquals(0, in.readByte());
		assertEquals(0, in.readInt());
	}

	/**
	 * A writer read back from a snapshot cuts its file to where the snapshot was taken and goes on:
	 * the index holds the frames before the snapshot and those written after the resume only.
	 */
	@Test
	public void resumedWriterOverwritesFramesAfterSnapshot() throws Exception {
		KB kb = SimDriver.importWorld(MerlinIO.readModel("examples/two_rooms.pth", new MerlinOIS.DecisionMaker()), false, false);
		File gf = tmp.newFile("m_geom.bin");
		GeomVisWriter gw = new GeomVisWriter(gf.getPath());
		gw.writeHeader(kb);
		gw.writeFrame(kb, 0);
		gw.writeFrame(kb, 1);
		// The snapshot holds the writer after frames 0 and 1.
		ByteArrayOutputStream snap = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(snap)) {
			out.writeObject(gw);
		}
		for (int t = 2; t < 6; t++)
			gw.writeFrame(kb, t);
		gw.close();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(snap.toByteArray()))) {
			gw = (GeomVisWriter) in.readObject();
		}
		// Frames 2 to 5 were written after the snapshot. The resumed writer cuts them off and
		// appends frame 7, leaving frames 0, 1 and 7.
		gw.writeFrame(kb, 7);
		gw.close();
		byte[] geom = Files.readAllBytes(gf.toPath());
		// This is the same header layout as the skip in the other test, summing to 39.
		List<double[]> ix = index(geom, 16 + 4 + 2 + 7 + 2 + 4 + 4);
		assertEquals(3, ix.size());
		assertEquals(7, ix.get(2)[1], 0);
		// The file ends 10 bytes after frame 7 starts, so nothing of the discarded frames remains
		// past it.
		assertEquals(geom.length, (int) ix.get(2)[0] + 2 * 5);
	}
}
