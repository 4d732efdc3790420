package thunderheadeng.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A program's preferences: key/value settings read from a properties file (none if it is missing).
 */
public class TeciProps extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads the settings in file f, if there is one.
	 * @throws IOException if f exists but cannot be read
	 */
	public TeciProps(File f) throws IOException {
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				load(in);
			}
		}
	}
}
