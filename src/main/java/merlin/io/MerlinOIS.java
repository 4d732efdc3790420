package merlin.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import merlin.data.MerlinData;

/**
 * Reads a .pth model (see {@link MerlinIO}). The constructor checks the header, so a file that is
 * not a model fails there with a clear message; {@link #readModel(DecisionMaker)} reads the rest.
 */
public class MerlinOIS extends ObjectInputStream {
	/** The oldest format version read. */
	public static final int OLDEST_VERSION = 103;

	/**
	 * The classes a model's object graph is made of: the editor's and the library's own, vecmath
	 * points and matrices, units, and the java.lang and java.util values and collections they hold.
	 * A stream naming any other class is refused before that class is read.
	 */
	public static final ObjectInputFilter MODEL_CLASSES = ObjectInputFilter.Config.createFilter(
		"merlin.**;thunderheadeng.**;javax.vecmath.*;org.jscience.physics.units.*;java.lang.*;java.util.*;!*");

	/** Answers to the questions an older file format raises. */
	public static class DecisionMaker {
		/**
		 * For a file older than format 104, in which occupants were saved without their own seeds
		 * (all drew their profile values alike): whether to give each occupant new profile and
		 * orientation seeds, as new models have (true), or keep the file's (false).
		 */
		public BooleanSupplier pre104UseNewDefaults = () -> true;
	}

	/**
	 * This is the header's format version, which decides the upgrades applied after reading.
	 */
	private final int d_version;

	/**
	 * Opens a model stream; {@code progress} is told the number of bytes read so far as reading goes.
	 * @throws IOException if the stream does not start with a model header of a known version
	 */
	public MerlinOIS(InputStream in, LongConsumer progress) throws IOException {
		// Header checks the magic bytes and the version before ObjectInputStream's constructor
		// reads its own stream header. A file that is not a model therefore fails with the model
		// message, not a serialization error.
		this(new Header(in, progress));
	}

	private MerlinOIS(Header h) throws IOException {
		super(h);
		d_version = h.version;
		// The filter must be set before the first readObject. ObjectInputStream does not accept a
		// new filter once reading has begun.
		setObjectInputFilter(MODEL_CLASSES);
	}

	/**
	 * Reads the model.
	 * @throws IOException if the file is cut short or damaged
	 */
	public MerlinData readModel(DecisionMaker decisions) throws IOException, ClassNotFoundException {
		MerlinData md;
		try {
			Object o = readObject();
			if (!(o instanceof MerlinData)) {
				throw new IOException("Not a model file: it holds a " + o.getClass().getName());
			}
			md = (MerlinData) o;
		} catch (EOFException e) {
			throw new IOException("The model file is cut short", e);
		} catch (StreamCorruptedException e) {
			throw new IOException("The model file is damaged: " + e.getMessage(), e);
		}
		// Upgrades run only after the whole object graph has been read.
		if (d_version < 104) {
			md.upgradeFrom103(decisions.pre104UseNewDefaults.getAsBoolean());
		}
		return md;
	}

	/** Reads and checks the header, then counts the bytes read after it. */
	private static class Header extends FilterInputStream {
		final int version;
		private final LongConsumer d_progress;
		private long d_count;

		Header(InputStream in, LongConsumer progress) throws IOException {
			super(in);
			d_progress = progress;
			// The header is read from the raw stream, not through this counter, so progress starts
			// at 0 with the first byte after the header.
			DataInputStream din = new DataInputStream(in);
			byte[] magic = new byte[MerlinIO.MAGIC_BYTES.length];
			int v;
			try {
				// readFully throws EOFException when the stream is shorter than the magic, which
				// is reported as not a model.
				din.readFully(magic);
				if (!Arrays.equals(magic, MerlinIO.MAGIC_BYTES)) {
					throw new IOException("Not a Pathfinder model file (no " + MerlinIO.MAGIC + " header)");
				}
				v = din.readInt();
			} catch (EOFException e) {
				throw new IOException("Not a Pathfinder model file (shorter than its header)", e);
			}
			// Both bounds are inclusive, so versions from OLDEST_VERSION to FORMAT_VERSION are
			// read.
			if (v < OLDEST_VERSION || v > MerlinIO.FORMAT_VERSION) {
				throw new IOException("Unknown model format version " + v + " (this program reads "
					+ OLDEST_VERSION + " to " + MerlinIO.FORMAT_VERSION + ")");
			}
			version = v;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			// At end of stream read returns -1, and nothing is counted.
			if (b >= 0) {
				d_progress.accept(++d_count);
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) {
				// The running total is reported, not the chunk size. For example, three reads of
				// 4096 bytes report 4096, 8192 and 12288.
				d_progress.accept(d_count += n);
			}
			return n;
		}
	}
}
