package merlin.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import merlin.data.MerlinData;

/**
 * Writes and reads .pth model files: the magic text {@link #MAGIC}, the format version as a
 * 4-byte integer, then the {@link MerlinData} graph in one Java object stream.
 */
public final class MerlinIO {
	/** The first bytes of every model file. */
	public static final String MAGIC = "PATHFINDER-MODEL";
	/** The format version this code writes. */
	public static final int FORMAT_VERSION = 104;

	static final byte[] MAGIC_BYTES = MAGIC.getBytes(StandardCharsets.US_ASCII);

	private MerlinIO() {
	}

	/** Writes {@code md} to the file {@code path}, holding the model's read lock meanwhile. */
	public static void writeModel(String path, MerlinData md) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
			writeModel(out, md, FORMAT_VERSION);
		}
	}

	static void writeModel(OutputStream out, MerlinData md, int version) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.write(MAGIC_BYTES);
		dout.writeInt(version);
		ObjectOutputStream oos = new ObjectOutputStream(dout);
		md.beginRead();
		try {
			oos.writeObject(md);
		} finally {
			md.endRead();
		}
		oos.flush();
	}

	/** Reads the model file {@code path} and records it as the model's file. */
	public static MerlinData readModel(String path, MerlinOIS.DecisionMaker decisions) throws IOException, ClassNotFoundException {
		try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(path)), n -> {})) {
			MerlinData md = ois.readModel(decisions);
			md.setFilename(path);
			return md;
		}
	}
}
