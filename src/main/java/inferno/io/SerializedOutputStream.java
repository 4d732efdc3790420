package inferno.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * An output file that can be saved in a simulation snapshot. The file is opened by {@link #open()}
 * (a new stream starts it empty); when the stream is serialized its position is recorded, and a
 * stream read back from a snapshot reopens the file cut to that position, so the resumed run
 * overwrites what was written after the snapshot.
 */
public class SerializedOutputStream extends OutputStream implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_filename;
	private long d_savedPos;
	private transient RandomAccessFile d_file;
	private transient OutputStream d_out;

	/**
	 * @param filename the file to write; nothing is opened yet
	 */
	public SerializedOutputStream(String filename) {
		d_filename = filename;
	}

	/**
	 * Opens the file (making its folder if needed), cut to and positioned at the saved position.
	 * Does nothing if it is open already.
	 *
	 * @throws FileNotFoundException if the file cannot be opened for writing
	 */
	public synchronized void open() throws FileNotFoundException {
		if (d_file != null)
			return;
		File f = new File(d_filename);
		if (f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		RandomAccessFile file = new RandomAccessFile(f, "rw");
		try {
			file.setLength(d_savedPos);
			file.seek(d_savedPos);
		} catch (IOException e) {
			try {
				file.close();
			} catch (IOException e2) {
				e.addSuppressed(e2);
			}
			FileNotFoundException fe = new FileNotFoundException(d_filename + ": " + e.getMessage());
			fe.initCause(e);
			throw fe;
		}
		d_file = file;
		d_out = new BufferedOutputStream(Channels.newOutputStream(file.getChannel()));
	}

	private OutputStream out() throws IOException {
		if (d_out == null)
			throw new IOException(d_filename + " is not open");
		return d_out;
	}

	/**
	 * @return the channel of the open file, with everything written so far flushed to it, so that
	 *         its position is the write position and may be moved
	 */
	public synchronized FileChannel getChannel() throws IOException {
		out().flush();
		return d_file.getChannel();
	}

	@Override
	public synchronized void write(int b) throws IOException {
		out().write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		out().write(b, off, len);
	}

	@Override
	public synchronized void flush() throws IOException {
		if (d_out != null)
			d_out.flush();
	}

	/**
	 * Flushes and closes the file, keeping its position as the saved one.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (d_file == null)
			return;
		try {
			d_out.flush();
			d_savedPos = d_file.getChannel().position();
		} finally {
			d_file.close();
			d_file = null;
			d_out = null;
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		if (d_file != null) {
			d_out.flush();
			d_savedPos = d_file.getChannel().position();
		}
		out.defaultWriteObject();
	}
}
