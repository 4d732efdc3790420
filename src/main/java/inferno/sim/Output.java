package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opening and closing the simulator's output streams. Text is written in UTF-8.
 */
public final class Output {
	private static final Logger LOGGER = Logger.getLogger(Output.class.getName());

	private Output() {
	}

	/**
	 * Opens a snapshot-safe stream for text. The print stream keeps no bytes of its own: what is
	 * printed is in the stream at once.
	 */
	public static PrintStream openTxtStream(SerializedOutputStream strm) throws FileNotFoundException {
		strm.open();
		return new PrintStream(strm, false, StandardCharsets.UTF_8);
	}

	/**
	 * Opens a new text file (making its folder if needed), replacing any file of that name.
	 */
	public static PrintStream openTxtStream(String fn) throws FileNotFoundException {
		File f = new File(fn).getAbsoluteFile();
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		return new PrintStream(new BufferedOutputStream(new FileOutputStream(f)), false, StandardCharsets.UTF_8);
	}

	/**
	 * Opens a snapshot-safe stream for binary data (big-endian).
	 */
	public static DataOutputStream openBinStream(SerializedOutputStream strm) throws FileNotFoundException {
		strm.open();
		return new DataOutputStream(strm);
	}

	/**
	 * Closes c if it is not null; an error is logged, not thrown.
	 */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
			if (c instanceof PrintStream && ((PrintStream) c).checkError())
				LOGGER.log(Level.SEVERE, "Error writing an output file");
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}
}
