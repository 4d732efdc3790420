package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

/**
 * File name helpers.
 */
public final class FilenameManager {
	/**
	 * The name split at its last dot into {base, extension}; the extension is "" when there is
	 * none. A dot inside a folder name does not count.
	 */
	public static String[] splitFilename(String name) {
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (dot <= sep + 1)
			return new String[] { name, "" };
		return new String[] { name.substring(0, dot), name.substring(dot + 1) };
	}

	/**
	 * The path of f relative to the folder root. When f is not inside root, the result climbs
	 * out with ".." if allowParent, and is f's absolute path otherwise. With forwardSlash the
	 * separator is '/', else the platform's.
	 */
	public static String getRelativeFilename(File root, File f, boolean allowParent, boolean forwardSlash) {
		Path r = root.getAbsoluteFile().toPath().normalize();
		Path p = f.getAbsoluteFile().toPath().normalize();
		String s;
		if (p.startsWith(r) || (allowParent && p.getRoot() != null && p.getRoot().equals(r.getRoot())))
			s = r.relativize(p).toString();
		else
			s = p.toString();
		return forwardSlash ? s.replace(File.separatorChar, '/') : s;
	}
}
