/*
 * Names a 3D avatar model by a slash-separated path relative to a shared avatar directory, and
 * finds and previews such models. getAvatarDir picks that directory once and caches it, and
 * equality, hashing, preview loading and discovery all resolve paths against it. Preview images
 * load lazily into a static cache keyed by relative path.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import thunderheadeng.gui.Application;
import thunderheadeng.io.FilenameManager;

/**
 * An {@link IAvatar} that uses resource paths to store the filename.  The resulting file is based on
 * multiple search paths.
 */
public class ResourceAvatar implements IAvatar, Serializable {
	static final long serialVersionUID = 1;

	/**
	 * Shared fallback preview, 100 wide by 200 tall, used when a preview cannot be read;
	 * TYPE_INT_ARGB pixels start fully transparent.
	 */
	public static Image EMPTY_PREVIEW_IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);

	private static File s_avatarDir = null;

	/**
	 * Resolved once under the class lock, then returned unchanged. Resource dirs are tried in
	 * order, and the first whose models tree holds a .bea file at any depth wins, with symbolic
	 * links followed. A missing models folder is skipped quietly, and other errors are printed
	 * before the next dir is tried. If no dir has one, lib/models/ under the install dir is used.
	 */
	public static synchronized File getAvatarDir() {
		if (s_avatarDir == null) {
			String idir = Application.getApp().getInstallDir();
			FileSystem fs = FileSystems.getDefault();
			// find all .bea files by looking in the resource models directories
			final PathMatcher matcher = fs.getPathMatcher("glob:**.bea");
			for (String libDir : Application.getApp().getResourcePaths().getDirs()) {
				Path p = fs.getPath(idir, libDir, "models");
				try (Stream<Path> found = Files.find(p, Integer.MAX_VALUE, (path, attr) -> matcher.matches(path), FileVisitOption.FOLLOW_LINKS)) {
					// find the first bea model
					Optional<Path> model = found.findAny();
					if (model.isPresent()) {
						// if we find one, good.  Set that as the path we're using.
						s_avatarDir = p.toAbsolutePath().toFile();
						break;
					}
				} catch (NoSuchFileException e) {
					//do nothing
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			if (s_avatarDir == null) {
				s_avatarDir = new File(Application.getApp().getInstallDir(), "lib/models/");
			}
		}
		return s_avatarDir;
	}

	public final String path;

	private transient String cachedName;

	/**
	 * Backslashes become slashes and leading slashes are dropped, so "\men\a.bea" and "/men/a.bea"
	 * both store "men/a.bea".
	 */
	public ResourceAvatar(String path) {
		path = path.replace('\\', '/');
		while (path.startsWith("/"))
			path = path.substring(1, path.length());
		this.path = path;
	}

	@Override
	public boolean equals(Object obj) {
		// Paths that resolve to the same canonical file are equal, e.g. "men/a.bea" and
		// "men/../men/a.bea"; hashCode uses the same file to stay consistent.
		return obj == this || obj instanceof ResourceAvatar && ((ResourceAvatar) obj).getCanonicalFile().equals(getCanonicalFile());
	}

	@Override
	public int hashCode() {
		return 0xe342ab ^ getCanonicalFile().hashCode();
	}

	private transient File d_canonicalFile;
	/**
	 * Transient, so it is rebuilt after deserialization. If canonicalisation throws, the plain
	 * resolved file is cached instead.
	 */
	private synchronized File getCanonicalFile() {
		if (d_canonicalFile == null) {
			File f = new File(getAvatarDir(), path);
			try {
				f = f.getCanonicalFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			d_canonicalFile = f;
		}
		return d_canonicalFile;
	}

	@Override
	public synchronized String getName() {
		if (cachedName == null) {
			// Only the last path segment is split, e.g. "men/a.bea" gives "a.bea", and the first
			// element of the split is kept.
			cachedName = FilenameManager.splitFilename(new File(path).getName())[0];
		}
		return cachedName;
	}

	/**
	 * The name comes from path alone, so this is a no-op.
	 */
	@Override
	public void setName(String name) {
		// ignore
	}

	@Override
	public Image getPreviewImage() {
		return get3dModelPreviewImage(path);
	}

	@Override
	public String toString() {
		return String.format("ResourceAvatar: %s", path);
	}

	// ---- Helper Functions ----
	private static Map<String, Image> /* relative file path, image */ PREVIEW_CACHE = new Hashtable<>();

	/**
	 * An unreadable file, or one ImageIO cannot decode (it returns null), is cached as
	 * EMPTY_PREVIEW_IMAGE, so each failing path is tried only once.
	 */
	private static Image get3dModelPreviewImage(String avatarPath) {
		if (!PREVIEW_CACHE.containsKey(avatarPath)) {
			try {
				File avatarFile = new File(getAvatarDir(), avatarPath);
				Image img = ImageIO.read(getPreviewFile(avatarFile));
				PREVIEW_CACHE.put(avatarPath, img != null ? img : EMPTY_PREVIEW_IMAGE);
			} catch (Exception e) {
				// Unable to find preview image.
				e.printStackTrace();
				PREVIEW_CACHE.put(avatarPath, EMPTY_PREVIEW_IMAGE);
			}
		}
		return PREVIEW_CACHE.get(avatarPath);
	}

	/**
	 * The preview sits beside the model file, so models in one folder share a preview.
	 */
	private static File getPreviewFile(File avatarFile) {
		return new File(avatarFile.getParentFile(), "preview.png");
	}

	private static String[] AVATAR_EXTENSIONS = { ".bea" };

	/**
	 * A folder qualifies only as models/nurse/nurse.bea with models/nurse/preview.png beside it;
	 * otherwise the result is null.
	 */
	private static ResourceAvatar getValidAvatar(File avatarDir) {
		String baseName = new File(avatarDir, avatarDir.getName()).getAbsolutePath();
		File rootDir = getAvatarDir();
		for (String ext : AVATAR_EXTENSIONS) {
			File f = new File(baseName + ext);
			if (f.exists()) {
				File previewFile = getPreviewFile(f);
				if (previewFile.exists()) {
					return new ResourceAvatar(FilenameManager.getRelativeFilename(rootDir, f, false, true));
				}
			}
		}
		return null;
	}

	/**
	 * Only immediate subfolders are checked. If dir cannot be listed, or anything throws, the
	 * result is empty.
	 */
	public static Collection<ResourceAvatar> getValidAvatars(File dir) {
		try {
			List<File> modelDirs = new ArrayList<>();
			File[] files;
			if ((files = dir.listFiles()) != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						modelDirs.add(f);
					}
				}
			}
			Collection<ResourceAvatar> validAvatars = new ArrayList<>();
			for (File modelDir : modelDirs) {
				ResourceAvatar avatar = getValidAvatar(modelDir);
				if (null != avatar) {
					validAvatars.add(avatar);
				}
			}
			return validAvatars;
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}
}
