package thunderheadeng.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public final class IOUtil {
	/** A buffered writer to the file fn in UTF-8, replacing what is there. */
	public static PrintWriter newPrintWriterUTF8(String fn) throws IOException {
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(fn), StandardCharsets.UTF_8));
	}
}
