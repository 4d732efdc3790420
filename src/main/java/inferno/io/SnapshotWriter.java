package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a running simulation (the whole {@link Engine}, Java-serialized) to its snapshot file, from
 * which the run can be resumed. The file is written beside the old one and then put in its place, so a
 * failed write leaves the previous snapshot whole.
 */
public class SnapshotWriter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_filename;

	/** A writer to the snapshot file filename. */
	public SnapshotWriter(String filename) {
		d_filename = filename;
	}

	/** The snapshot file's name. */
	public String getFilename() {
		return d_filename;
	}

	/**
	 * Saves engine e.
	 * @throws IOException if the file cannot be written
	 */
	public void write(Engine e) throws IOException {
		File f = new File(d_filename).getAbsoluteFile();
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeObject(e);
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Reads back the engine saved in snapshot file fn.
	 * @throws IOException if the file cannot be read or holds no engine
	 * @throws ClassNotFoundException if it names classes this program lacks
	 */
	public static Engine read(String fn) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fn)))) {
			Object o = in.readObject();
			if (!(o instanceof Engine))
				throw new IOException(fn + " is not a simulation snapshot");
			return (Engine) o;
		}
	}
}
