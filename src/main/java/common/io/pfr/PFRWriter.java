package common.io.pfr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * Writes the results index of a run: a JSON object naming the model it was run from, its
 * occupant and geometry histories, the imported geometry and the views file.
 */
public final class PFRWriter {
	/** The format version written in the index. */
	private static final int VERSION = 1;

	/**
	 * Writes the index file outResults. Relative names are taken from dir; the index names every
	 * file relative to its own folder when the file lies under it (absolute otherwise), so that a
	 * results folder can be moved whole. Null names are left out.
	 *
	 * @throws IOException if the index cannot be written
	 */
	public static void createResultsFiles(String dir, String input, String outResults,
			String occHist, String geomHist, String importedGeom, String views) throws IOException {
		File index = resolve(dir, outResults);
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("version", VERSION);
		put(json, "input", dir, input, index);
		put(json, "occupant_history", dir, occHist, index);
		put(json, "geometry_history", dir, geomHist, index);
		put(json, "imported_geometry", dir, importedGeom, index);
		put(json, "views", dir, views, index);
		if (index.getParentFile() != null)
			index.getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(index), StandardCharsets.UTF_8)) {
			w.write(JSONValue.toJSONString(json));
			w.write('\n');
		}
	}

	private static File resolve(String dir, String fn) {
		File f = new File(fn);
		return (f.isAbsolute() || dir == null ? f : new File(dir, fn)).toPath().toAbsolutePath().normalize().toFile();
	}

	private static void put(Map<String, Object> json, String key, String dir, String fn, File index) {
		if (fn == null)
			return;
		File f = resolve(dir, fn);
		String base = index.getParent();
		String path = f.getPath();
		if (base != null && path.startsWith(base + File.separator))
			path = path.substring(base.length() + 1).replace(File.separatorChar, '/');
		json.put(key, path);
	}
}
