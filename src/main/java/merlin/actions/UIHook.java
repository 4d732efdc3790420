package merlin.actions;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.gui.guiUtil;

/**
 * Puts an {@link AMerlinOp} in the user interface. The spec string is
 * {@code "Label,Accel,Short description[,Long description]"}: an {@code &} in the label marks
 * the mnemonic letter; Accel is a letter or digit (Ctrl+it), a {@link KeyStroke} description
 * such as {@code "ctrl shift S"}, or {@code -} for none.
 * <p>
 * Commands run one at a time on a worker thread, so they can take the model's locks and
 * ask the user through the event thread; when one ends, the application is told.
 */
public class UIHook {
	private static final ExecutorService s_runner = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "merlin-ops");
		t.setDaemon(true);
		return t;
	});

	private final AMerlinOp d_op;
	private final Action d_action;

	/** A hook for op described by spec, without an icon. */
	public UIHook(AMerlinOp op, String spec) {
		this(op, spec, null);
	}

	/** A hook for op described by spec, shown with icon. */
	public UIHook(AMerlinOp op, String spec, Icon icon) {
		d_op = op;
		String[] parts = spec.split(",", 4);
		String label = parts[0].trim();
		int amp = label.indexOf('&');
		int mnemonic = 0;
		if (amp >= 0 && amp + 1 < label.length()) {
			mnemonic = KeyEvent.getExtendedKeyCodeForChar(label.charAt(amp + 1));
			label = label.substring(0, amp) + label.substring(amp + 1);
		}
		d_action = new AbstractAction(label, icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				runOp();
			}
		};
		if (mnemonic != 0)
			d_action.putValue(Action.MNEMONIC_KEY, mnemonic);
		if (parts.length > 1)
			d_action.putValue(Action.ACCELERATOR_KEY, parseAccel(parts[1].trim()));
		if (parts.length > 2)
			d_action.putValue(Action.SHORT_DESCRIPTION, parts[2].trim());
		if (parts.length > 3)
			d_action.putValue(Action.LONG_DESCRIPTION, parts[3].trim());
		op.addHook(this);
		syncEnabled();
	}

	static KeyStroke parseAccel(String accel) {
		if (accel.isEmpty() || accel.equals("-"))
			return null;
		if (accel.length() == 1) {
			int key = KeyEvent.getExtendedKeyCodeForChar(accel.charAt(0));
			return KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		}
		KeyStroke ks = KeyStroke.getKeyStroke(accel);
		if (ks == null)
			throw new IllegalArgumentException("Bad accelerator: " + accel);
		return ks;
	}

	/**
	 * The icon at a class path resource, or a blank 16x16 one when the resource is missing.
	 */
	public static Icon loadIcon(String resource) {
		URL url = UIHook.class.getClassLoader().getResource(resource);
		if (url != null)
			return new ImageIcon(url);
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/** The command. */
	public AMerlinOp getOp() {
		return d_op;
	}

	/** The Swing action that runs the command. */
	public Action getAction() {
		return d_action;
	}

	/** A new menu item for the command. */
	public JMenuItem getMenuItem() {
		return new JMenuItem(d_action);
	}

	/** A new toolbar button for the command, showing its icon and label. */
	public JButton getToolbarButton() {
		JButton b = new JButton(d_action);
		b.setFocusable(false);
		return b;
	}

	void syncEnabled() {
		boolean enabled = d_op.isEnabled();
		if (EventQueue.isDispatchThread())
			d_action.setEnabled(enabled);
		else
			EventQueue.invokeLater(() -> d_action.setEnabled(d_op.isEnabled()));
	}

	private void runOp() {
		MerlinApp app = MerlinApp.getApp();
		s_runner.execute(() -> {
			try {
				d_op.run(app, app == null ? null : app.getData());
			} catch (RuntimeException | Error e) {
				guiUtil.showError(app, Intl.intl("Error"), String.format(Intl.intl("%s failed"), d_action.getValue(Action.NAME)), e);
			} finally {
				if (app != null)
					EventQueue.invokeLater(app::opFinished);
			}
		});
	}
}
