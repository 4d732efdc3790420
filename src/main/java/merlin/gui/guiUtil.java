package merlin.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;

import thunderheadeng.gui.Application;

/**
 * The editor's dialog helpers: file choosers that start in, and remember, the last folder used;
 * error messages; icons. They may be called from any thread; the dialogs run on the event thread.
 */
public final class guiUtil {
	private guiUtil() {
	}

	/** The window for a parent given as a Component, an Application or null. */
	static Component toComponent(Object parent) {
		if (parent instanceof Component)
			return (Component)parent;
		if (parent instanceof Application)
			return ((Application)parent).getMainFrame();
		return null;
	}

	/** Runs f on the event thread and returns its result. */
	static <T> T onEDT(Callable<T> f) {
		if (EventQueue.isDispatchThread()) {
			try {
				return f.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		AtomicReference<T> result = new AtomicReference<>();
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					result.set(f.call());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
		return result.get();
	}

	private static JFileChooser newChooser(String dirPrefKey, String ext, String desc) {
		JFileChooser fc = new JFileChooser(MerlinPrefs.getString(dirPrefKey));
		fc.setFileFilter(new FileNameExtensionFilter(desc + " (*." + ext + ")", ext));
		return fc;
	}

	/**
	 * Asks for a file to save, proposing defaultName (a name or path) and adding ".ext" when the
	 * name has no extension; asks before replacing a file. Returns null when cancelled.
	 */
	public static File getSaveFile(Object parent, MerlinData md, String dirPrefKey, String defaultName, String ext, String desc) {
		return onEDT(() -> {
			Component c = toComponent(parent);
			JFileChooser fc = newChooser(dirPrefKey, ext, desc);
			if (defaultName != null) {
				File def = new File(defaultName);
				fc.setSelectedFile(def.isAbsolute() ? def : new File(fc.getCurrentDirectory(), defaultName));
			}
			while (fc.showSaveDialog(c) == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				if (!f.getName().contains("."))
					f = new File(f.getPath() + "." + ext);
				if (f.exists() && JOptionPane.showConfirmDialog(c,
						String.format(Intl.intl("%s exists. Replace it?"), f.getName()), Intl.intl("Confirm Save"),
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					continue;
				MerlinPrefs.putString(dirPrefKey, f.getAbsoluteFile().getParent());
				return f;
			}
			return null;
		});
	}

	/**
	 * Asks for an existing file to open, starting at current when given. Returns null when cancelled.
	 */
	public static File getOpenFile(Object parent, MerlinData md, Optional<String> current, String dirPrefKey, String ext, String desc) {
		return onEDT(() -> {
			JFileChooser fc = newChooser(dirPrefKey, ext, desc);
			current.ifPresent(s -> fc.setSelectedFile(new File(s)));
			if (fc.showOpenDialog(toComponent(parent)) != JFileChooser.APPROVE_OPTION)
				return null;
			File f = fc.getSelectedFile();
			MerlinPrefs.putString(dirPrefKey, f.getAbsoluteFile().getParent());
			return f;
		});
	}

	/** Shows an error message with the exception's description and, on request, its stack trace. */
	public static void showError(Object parent, String title, String msg, Throwable t) {
		StringWriter trace = new StringWriter();
		if (t != null)
			t.printStackTrace(new PrintWriter(trace));
		System.err.println(title + ": " + msg);
		System.err.print(trace);
		if (GraphicsEnvironment.isHeadless())
			return;
		String text = t == null ? msg : msg + "\n" + t;
		onEDT(() -> {
			Object[] opts = t == null ? new Object[] { Intl.intl("OK") } : new Object[] { Intl.intl("OK"), Intl.intl("Details") };
			int r = JOptionPane.showOptionDialog(toComponent(parent), text, title, JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE, null, opts, opts[0]);
			if (r == 1)
				JOptionPane.showMessageDialog(toComponent(parent), new JScrollPane(new JTextArea(trace.toString(), 20, 80)), title,
						JOptionPane.ERROR_MESSAGE);
			return null;
		});
	}

	/** The editor image merlin/gui/graphics/name, or a blank 16x16 placeholder when it is missing. */
	public static Icon loadMerlinIcon(String name) {
		URL url = guiUtil.class.getResource("graphics/" + name);
		if (url != null)
			return new ImageIcon(url);
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/** s with the characters HTML gives meaning to (&amp; &lt; &gt; &quot; ') written as entities. */
	public static String escapeHTML(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(ch);
			}
		}
		return b.toString();
	}
}
