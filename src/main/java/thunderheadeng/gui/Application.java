package thunderheadeng.gui;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

/**
 * The running program. Each program makes one and {@link #register()}s it; code that needs
 * the program without one running (command-line tools) gets a plain, window-less instance.
 */
public class Application {
	private static Application s_app;

	/** A program, not yet running. */
	protected Application() {
	}

	/** Makes this the running program. */
	protected void register() {
		synchronized (Application.class) {
			s_app = this;
		}
	}

	/** The running program. */
	public static synchronized Application getApp() {
		if (s_app == null)
			s_app = new Application();
		return s_app;
	}

	/**
	 * The folder the program is installed in: the system property {@code install.dir},
	 * or else the working folder.
	 */
	public String getInstallDir() {
		return new File(System.getProperty("install.dir", System.getProperty("user.dir"))).getAbsolutePath();
	}

	/** The folders, relative to the install folder, that hold the program's resources. */
	public ResourcePaths getResourcePaths() {
		return new ResourcePaths(Arrays.asList(System.getProperty("resource.dirs", "lib").split(File.pathSeparator)));
	}

	/** The program's main window, or null when it has none. */
	public JFrame getMainFrame() {
		return null;
	}

	/** The resource folders of a program, searched in order. */
	public static class ResourcePaths {
		private final List<String> d_dirs;

		/** Paths over the given folders. */
		public ResourcePaths(List<String> dirs) {
			d_dirs = dirs;
		}

		/** The folders, in search order. */
		public Iterable<String> getDirs() {
			return d_dirs;
		}
	}
}
